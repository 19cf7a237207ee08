/*
 * A generic binder whose only state is a weak reference to its service; get() on that reference
 * returns null once the service has been collected.
 */
package com.peldano.raftaar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
