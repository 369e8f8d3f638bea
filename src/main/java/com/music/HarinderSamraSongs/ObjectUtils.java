package com.music.HarinderSamraSongs;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * equals that also takes two nulls as equal.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
