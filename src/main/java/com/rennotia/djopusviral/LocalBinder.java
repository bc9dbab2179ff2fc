/*
 * Same-process clients cast the IBinder they receive to this type and call getService to reach the
 * service object directly.
 */
package com.rennotia.djopusviral;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands them the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
