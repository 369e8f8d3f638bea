package com.music.HarinderSamraSongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a new id on every call, for PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
