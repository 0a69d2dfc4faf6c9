/*
 * Hands bound clients the service through a weak reference, so the binder does not keep the
 * service alive.
 */
package com.galmerio.alviadut;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
