package com.Brivarix.newalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services. Clients take the service from serviceReference.
 */
public class LocalBinder<S> extends Binder
{
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service)
    {
        serviceReference = new WeakReference<S>(service);
    }
}
