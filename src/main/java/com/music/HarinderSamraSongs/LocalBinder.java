package com.music.HarinderSamraSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a service in this process; they reach the service through
 * reference.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public LocalBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
