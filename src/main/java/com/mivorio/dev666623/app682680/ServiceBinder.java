package com.mivorio.dev666623.app682680;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() may return null.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
