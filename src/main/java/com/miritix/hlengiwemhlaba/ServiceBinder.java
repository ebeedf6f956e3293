package com.miritix.hlengiwemhlaba;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that a bound service returns, holding the service weakly so a client does not keep it alive. */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers check before use.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
