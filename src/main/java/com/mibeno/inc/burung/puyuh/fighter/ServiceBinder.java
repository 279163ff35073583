package com.mibeno.inc.burung.puyuh.fighter;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by the app's local services; it holds a weak reference to the
 * service so that a bound screen can call it directly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak, so the binder does not keep the service alive; get() returns null once it is
        // collected.
        serviceRef = new WeakReference<>(service);
    }
}
