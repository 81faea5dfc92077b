/*
 * Holds a cached background thread pool and a handler bound to the main looper. runOnMainThread
 * runs a task at once when already on the main thread and posts it otherwise. mainThreadExecutor
 * offers that same behaviour as an Executor.
 */
package ru.valvaria.a2fa.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPool
{
    private final Executor m_mainThreadExecutor;
    private final Executor m_executor;
    private final Handler  m_mainLooperHandler;

    public ThreadPool()
    {
        m_mainThreadExecutor = task -> runOnMainThread(task);

        // A cached pool starts threads on demand and reuses idle ones, so the number of concurrent
        // tasks is not capped.
        m_executor = Executors.newCachedThreadPool();
        m_mainLooperHandler = new Handler(Looper.getMainLooper());
    }

    public Executor executor()
    {
        return m_executor;
    }

    public void execute(Runnable task)
    {
        m_executor.execute(task);
    }

    public Executor mainThreadExecutor()
    {
        return m_mainThreadExecutor;
    }

    public void runOnMainThread(Runnable task)
    {
        // Running inline means a task called from the main thread finishes before this method
        // returns, whereas a posted task runs later in queue order.
        if (Looper.myLooper() == m_mainLooperHandler.getLooper())
        {
            task.run();
        }
        else
        {
            m_mainLooperHandler.post(task);
        }
    }
}
