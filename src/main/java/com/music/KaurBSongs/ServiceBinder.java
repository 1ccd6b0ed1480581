/*
 * Binder that holds one in-process object and returns it unchanged; it carries no IPC logic.
 */
package com.music.KaurBSongs;

import android.os.Binder;

/**
 * Binder for a local service: the binding client gets the service back through getService.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
