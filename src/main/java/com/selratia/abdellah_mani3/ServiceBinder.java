package com.selratia.abdellah_mani3;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the reference is weak, so it may be gone. */
public class ServiceBinder<T extends Service> extends Binder
{
    /**
     * The service can be collected while a client still holds this binder, so get() may return
     * null.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
