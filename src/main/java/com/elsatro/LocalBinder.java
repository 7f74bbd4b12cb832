package com.elsatro;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service itself.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public final T getService()
    {
        return service;
    }
}
