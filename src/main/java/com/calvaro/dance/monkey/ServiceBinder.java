package com.calvaro.dance.monkey;

import android.os.Binder;

/**
 * The binder that a service returns from onBind; a client bound in the same process gets the
 * service from it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The service object itself, so only a client in the same process can use it.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
