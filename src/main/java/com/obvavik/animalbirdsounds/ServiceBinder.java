package com.obvavik.animalbirdsounds;

import android.os.Binder;

// Binder returned by onBind(); a client in this process gets the service back from it.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public final T getService() {
        return (service);
    }
}
