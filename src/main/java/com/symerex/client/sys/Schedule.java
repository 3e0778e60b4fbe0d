package com.symerex.client.sys;

/**
 * Runs callbacks on the schedule thread. The third argument of queue is the absolute time the
 * task is due; values below the current time (0-6) order tasks that are due now.
 */
public interface Schedule
{
    public interface Task
    {
        public boolean cancel();

        public boolean isFinished();
    }

    /** Milliseconds since the application started. */
    public int apptime();

    public Task queue(Callback callback, Object[] args);

    public Task queue(Callback callback, Object[] args, long timeOfTask);

    /** repeatCount 0 repeats without limit. */
    public Task schedule(Callback callback, Object[] args, int firstMillis, int repeatMillis, int repeatCount);

    public Task atExit(Callback callback, Thread thread, Object[] args);

    public void invoke(Callback callback, Object[] args);

    public void shutdown();
}
