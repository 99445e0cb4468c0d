/*
 * A client bound in the same process gets the object passed at construction and calls it directly.
 */
package com.Veltafen.Ismail;

import android.os.Binder;

/**
 * Hands a bound client the service instance itself.
 */
class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
