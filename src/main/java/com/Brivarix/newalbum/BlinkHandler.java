package com.Brivarix.newalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every interval milliseconds while running is set. The owner
 * posts task once and sets running; clearing running (and removing task) ends the cycle.
 */
public class BlinkHandler
{
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable task;
    public long interval = 500L;
    public boolean running = false;

    public BlinkHandler(final Runnable runnable)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                runnable.run();
                if (running)
                {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
