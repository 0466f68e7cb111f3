/*
 * Holds only a weak reference, so get can return null once the service is collected, and clients
 * must check for that.
 */
package com.zalnovik.rachid.androapp2020;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services return from onBind. Clients read the service from reference; it is weak
 * so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
