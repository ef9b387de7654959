package com.Brivarix.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part, which Robolectric doesn't play: each service the app binds or starts is created
 * once, a bind is answered with the real service's binder, and every started intent is delivered
 * to the real service's onStartCommand. Registered for all tests in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Device extends ShadowContextImpl
{
    private static final Map<String, Service> services = new HashMap<>();
    private static final Set<Intent.FilterComparison> binds = new HashSet<>();
    private static int startId;
    private static Application application;

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
    {
        Service service = service(intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, intent.getComponent(), service.onBind(intent));
        binds.add(new Intent.FilterComparison(intent));
        return super.bindService(intent, connection, flags);
    }

    /**
     * Each test has an application of its own, as a new process would: new services, the app's
     * statics empty, and a new broadcast manager (one per process: the last test's receivers would
     * go on with it).
     */
    static synchronized void newApplication()
    {
        if (application != RuntimeEnvironment.getApplication())
        {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            binds.clear();
            Audio555625_PlaylistManager.setCurrentPlaylist(null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        }
        LocalBroadcastManager manager = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if ((manager != null) && (ReflectionHelpers.getField(manager, "mAppContext") != application))
        {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized Service service(String className)
    {
        newApplication();
        Service service = services.get(className);
        if (service == null)
        {
            try
            {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(className);
                service = Robolectric.buildService(serviceClass).create().get();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, service);
        }
        return service;
    }

    public static <T extends Service> T service(Class<T> serviceClass)
    {
        return serviceClass.cast(service(serviceClass.getName()));
    }

    /**
     * Creates, starts and shows the app's screen as its launcher would, then runs the device until
     * it is quiet.
     */
    public static ActivityController<Audio555625> launch()
    {
        newApplication();
        ActivityController<Audio555625> controller = Robolectric.buildActivity(Audio555625.class).setup();
        pump();
        return controller;
    }

    /**
     * Delivers started services and runs the main looper, the services' worker loopers and the
     * background tasks until none has anything left to do.
     */
    public static void pump()
    {
        pumpUntil(null, 10000);
    }

    /**
     * Pumps until the condition holds (true) or the time is up (false). Without a condition it
     * stops as soon as the device is quiet.
     */
    public static boolean pumpUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        Looper mainLooper = Looper.getMainLooper();
        while (true)
        {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                busy = true;
                if (! binds.remove(new Intent.FilterComparison(intent)))
                {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                // Idled even when its queue looks empty: a message may still be running there.
                if (looper != mainLooper)
                {
                    try
                    {
                        shadowOf(looper).idle();
                    }
                    catch (IllegalStateException e)
                    {
                        // The looper quit meanwhile.
                    }
                }
            }
            ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if ((executor.getActiveCount() > 0) || (! executor.getQueue().isEmpty()))
            {
                busy = true;
                sleep();
            }
            if (! shadowOf(mainLooper).isIdle())
            {
                busy = true;
                shadowOf(mainLooper).idle();
            }
            if ((condition != null) && condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            if (! busy)
            {
                if (condition == null)
                {
                    return false;
                }
                sleep();
            }
        }
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
