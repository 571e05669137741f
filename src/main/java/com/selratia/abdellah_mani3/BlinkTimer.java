/*
 * Each start() posts the timer itself after 500 ms and each run posts it again, so the task
 * repeats until stop() removes the pending post.
 */
package com.selratia.abdellah_mani3;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second while started. */
public class BlinkTimer implements Runnable
{
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // Without this guard, a second start would begin a second chain of posts.
        if(running)
            return;
        running = true;
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run()
    {
        task.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
