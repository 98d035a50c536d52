package com.LanmeZo.sansinternet;

import android.os.Binder;

/**
 * Hands a bound client the service it bound to, as the interface the service implements.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the same object every time; this works only for clients in the service's process.
     */
    public T getService() {
        return service;
    }
}
