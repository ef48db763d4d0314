package com.Solsavex.Tahseen.ac.jo;

import android.os.Binder;

/**
 * The binder a service returns from onBind, so that bound clients in this process reach the service.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
