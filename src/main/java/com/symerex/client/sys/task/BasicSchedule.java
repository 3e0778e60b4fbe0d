package com.symerex.client.sys.task;

import com.symerex.client.sys.Callback;
import com.symerex.client.sys.Log;
import com.symerex.client.sys.Schedule;
import com.symerex.client.sys.util.Fifo;
import com.symerex.client.sys.util.PriorityQueue;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
* Implementation of Schedule that is useful on any platform.  Main-thread
* behaviour is supplied through MainThreadHooks.
*/
public class BasicSchedule implements Schedule, Runnable {
  static final boolean DEBUG = false;

  public final Log log;
  private final MainThreadHooks threadHooks;
  private Thread thread;

  protected final PriorityQueue tasks = new PriorityQueue();

  private int state = RUNNING;
  static final int RUNNING = 0;
  static final int STOPPING = 1;
  static final int FINISHED = 2;

  private Stack shutdownTasks;
  private Fifo shutdownThreads;

  // if a thread is waiting for completion of a task on the main thread, it will
  // be in one of the following
  private Schedule.Task taskBlockingScheduleThread;
  private Schedule.Task taskBlockingMainThread;

  // admissions from other threads (through invoke()) that we are to execute
  private TaskImpl nextTaskFromMainThread;
  private TaskImpl nextRunnableFromSchedule;

  /**
   * Wall-clock start. apptime() and basetime() are both measured from this.
   */
  private final long apptime0 = System.currentTimeMillis();

  private final class MainThreadTask implements Runnable {
    private final BasicSchedule schedule = BasicSchedule.this;

    public void run() {
      TaskImpl task;
      synchronized (schedule) {
        task = nextRunnableFromSchedule;
        if (task == null) return;
        nextRunnableFromSchedule = null;
      }
      try {
        task.execute();
      } catch (Throwable e) {
        log.log("MainThreadTask", e);
      }
    }
  }

  protected class TaskImpl implements Schedule.Task {
    private final BasicSchedule schedule = BasicSchedule.this;
    protected final Callback callback;
    protected final Object[] args;
    private int remaining;
    private int repeatDelay;
    private boolean executing;

    protected TaskImpl(Callback callback, Object[] args, int count, int delay) {
      this.callback = callback;
      this.args = args;
      this.remaining = count;
      this.repeatDelay = delay;
    }

    /**
     * Cancel the task - won't be executed again.
     * 
     * @return True if scheduled for future execution, false otherwise.
     */
    public synchronized boolean cancel() {
      // A call that is already running counts as not cancelled. Zeroing remaining still stops any
      // further repeats after it returns.
      boolean cancelled = remaining > 0 && !executing;
      remaining = 0;
      notifyAll();
      return cancelled;
    }

    void execute() {
      try {
        synchronized (this) {
          // Cancelled or exhausted tasks may still sit in the queue; they are dropped here without
          // running.
          if (remaining <= 0) return;
          executing = true;
        }
        try {
          callback.call(args);
        } finally {
          boolean again;
          synchronized (this) {
            executing = false;
            // Counted after the call, even if the call throws. The next run is scheduled
            // repeatDelay ms after this call ends, not after it started.
            --remaining;
            again = remaining > 0;
            if (!again) {
              notifyAll();
            }
          }
          // Called outside the task lock. It drops the task once the schedule has finished.
          if (again) reschedule(this, repeatDelay);
        }
      } catch (Throwable e) {
        log.log("task.execute: ", e);
      }
    }

    /**
     * Return true when this task has finished all executions.
     */
    public synchronized boolean isFinished() {
      return remaining <= 0 && !executing;
    }
  }

  /**
   * Hooks for detecting and running code on the main thread.
   */
  public interface MainThreadHooks {
    /**
     * Return true if we are on the main thread.
     */
    public boolean isMainThread();

    /**
     * Invoke the Runnable on the main thread.
     */
    public void runOnMainThread(Runnable r);
  }

  public BasicSchedule(Log log, MainThreadHooks hooks) {
    this.log = log;
    this.threadHooks = hooks;
  }

  private Schedule.Task reschedule(TaskImpl task, int ms) {
    return scheduleAtPriority(task, System.currentTimeMillis() + ms);
  }

  private Schedule.Task scheduleAtPriority(TaskImpl task,
                                           long absoluteTimePriority) {
    synchronized (this) {
      // Priorities are absolute wall-clock milliseconds, compared with System.currentTimeMillis().
      if (state == FINISHED || task.remaining <= 0) {
        task = null;
      } else {
        int position = tasks.insert(absoluteTimePriority, task);

        // if we were waiting, we are now the next task
        if (position == 0) {
          // A new earliest task must wake nextTask(), which may be waiting for a later deadline or
          // waiting indefinitely.
          notify();
        }
      }
      return task; // null if finished or no executions remain
    }
  }

  public int apptime() {
    return (int) (System.currentTimeMillis() - apptime0);
  }

  public Task atExit(Callback callback, Thread thread, Object args[]) {
    // Exit tasks are kept on a stack, so they run in reverse order of registration. None are
    // accepted once shutdown has begun, and null is returned.
    TaskImpl task = new TaskImpl(callback, args, 1, 0);

    synchronized (this) {
      if (state != RUNNING) {
        task = null;
      } else {
        if (shutdownTasks == null) {
          shutdownTasks = new Stack();
        }
        shutdownTasks.push(task);

        if (thread != null) {
          if (shutdownThreads == null) {
            shutdownThreads = new Fifo();
          }
          // Held weakly so that registering a thread does not keep it alive. After the exit tasks,
          // the schedule thread waits for each such thread to end.
          shutdownThreads.add(new WeakReference(thread));
        }
      }
      return task;
    }
  }

  public long basetime() {
    return apptime0;
  }

  /**
   * To be called on the main thread.  Runs schedule tasks on the main thread
   * until the given Task is completed.  See MainThreadHooks.
   */
  public void blockMainThread(final Schedule.Task uiTask) {
    // With no hooks, the thread check is skipped.
    if (threadHooks != null && !threadHooks.isMainThread()) {
      throw new IllegalStateException(
          "blockMainThread not called on main thread");
    }

    while (true) {
      TaskImpl task;

      synchronized (this) {
        // Cleared at the top of every pass and set again only just before waiting, so
        // invokeOnMainThread() notifies only a main thread that is actually waiting.
        taskBlockingMainThread = null;
        if (uiTask.isFinished()) return;

        task = nextRunnableFromSchedule;
        if (task != null) {
          // extract a pending Task from the schedule thread, run it here -
          // may trigger more runOnMainThread() calls
          nextRunnableFromSchedule = null;
        } else {
          // record that a thread is waiting for the completion of a Task;
          // we are notified if nextRunnableFromSchedule later becomes non-null
          taskBlockingMainThread = uiTask;
        }
      }

      try {
        if (task != null) {
          task.execute();
        } else {
          synchronized (uiTask) {
            // Re-checked under the task's monitor. Both completion (notifyAll in TaskImpl) and a
            // new runnable (notify under this same monitor in invokeOnMainThread) take this lock,
            // so neither signal is lost between the check and the wait.
            if (!uiTask.isFinished() && nextRunnableFromSchedule == null) {
              // wait for completion of uiTask or a new runnable from the other
              // thread
              uiTask.wait();
            }
          }
        }
      } catch (Exception e) {
        log.log("invoke", e);
      }
    }
  }

  final void debug(String message) {
    System.out.println("BasicSchedule " + (System.currentTimeMillis() % 100000)
        + " state=" + state + " " + message);
  }

  /**
   * Only one invoke() may be pending. A second one, like any other failure here, is logged rather
   * than thrown.
   */
  public void invoke(Callback callback, Object[] args) {
    try {
      TaskImpl task = new TaskImpl(callback, args, 1, 0);

      synchronized (this) {
        if (nextTaskFromMainThread != null) {
          throw new IllegalStateException(
              "Already have a task from invoke()");
        }

        // If the schedule thread is waiting inside invokeOnMainThread(), it is woken on the task
        // it waits on and runs this task there.
        if (taskBlockingScheduleThread != null) {
          synchronized (taskBlockingScheduleThread) {
            nextTaskFromMainThread = task;
            taskBlockingScheduleThread.notify();
            // nextTask() will return the Task
          }
        } else {
          nextTaskFromMainThread = task;
        }
        // Also wakes nextTask() if the schedule thread is idle.
        notify();
      }

      // The caller waits for its task to finish, meanwhile running any task the schedule thread
      // hands to the main thread, so neither side deadlocks waiting on the other.
      blockMainThread(task);
    } catch (Throwable e) {
      log.log("task.invoke: ", e);
    }
  }

  public void invokeOnMainThread(Callback callback, Object args[]) {
    // thread is set only once run() starts.
    if (Thread.currentThread() != thread) {
      System.out.println(
          "WARNING: invokeOnMainThread possibly called from wrong thread");
    }

    TaskImpl task = new TaskImpl(callback, args, 1, 0);

    synchronized (this) {
      if (nextRunnableFromSchedule != null) {
        throw new IllegalStateException(
            "Already have a Runnable from the Schedule thread");
      }

      if (taskBlockingMainThread != null) {
        synchronized (taskBlockingMainThread) {
          nextRunnableFromSchedule = task;
          taskBlockingMainThread.notify();
        }
      } else {
        nextRunnableFromSchedule = task;
      }
      notify();
    }

    // MainThreadTask does nothing if blockMainThread() has already taken the runnable.
    threadHooks.runOnMainThread(new MainThreadTask());

    // While waiting, the schedule thread runs tasks sent by invoke(), since the main thread may
    // itself be blocked waiting on them.
    while (true) {
      TaskImpl nextTask;

      synchronized (this) {
        // if Task.run() waits for a Task on the main thread, it is no longer
        // waiting; we will wait for it to complete or notify us
        taskBlockingScheduleThread = null;

        if (task.isFinished()) return;

        nextTask = nextTaskFromMainThread;
        if (nextTask != null) {
          nextTaskFromMainThread = null;
        } else {
          // record that a thread is waiting for the completion of a Task; if
          // nextTaskFromMainThread later becomes non-null (through invoke()),
          // the object will be notified
          taskBlockingScheduleThread = task;
        }
      }

      try {
        if (nextTask != null) {
          // run Task from some other thread - may trigger more invoke()
          // calls
          nextTask.execute();
        } else {
          synchronized (task) {
            if (!task.isFinished() && nextTaskFromMainThread == null) {
              // wait for completion of task or a new Task from the other
              // thread
              task.wait();
            }
          }
        }
      } catch (Exception e) {
        log.log("runOnMainThread", e);
      }
    }
  }

  public Task queue(Callback callback, Object[] args) {
    // Priority 3 is an absolute time far in the past, so the task is due at once.
    return queue(callback, args, 3);
  }

  /**
   * timeOfTask is absolute wall-clock milliseconds, not a delay.
   */
  public Task queue(Callback callback, Object[] args, long timeOfTask) {
    TaskImpl task = new TaskImpl(callback, args, 1, 0);
    scheduleAtPriority(task, timeOfTask);
    return task;
  }

  /**
   * Get the next task to execute.  Return non-null as soon as it can be
   * executed.
   */
  private synchronized TaskImpl nextTask() {
    // Order of selection: invoke() tasks first, then exit tasks while stopping, then timed tasks
    // that are due.
    while (true) {
      try {
        // high priority - if we have a Task from the other thread, return it
        // first
        if (nextTaskFromMainThread != null) {
          TaskImpl task = nextTaskFromMainThread;
          nextTaskFromMainThread = null;
          return task;
        }

        if (state == STOPPING && shutdownTasks != null
            && !shutdownTasks.isEmpty()) {
          // give the next exit Task
          return (TaskImpl) shutdownTasks.pop();
        }

        // Due tasks still run while stopping. Tasks not yet due are dropped once this returns
        // null.
        if (!tasks.isEmpty() && System.currentTimeMillis() >= tasks.peekPriority()) {
          return (TaskImpl) tasks.remove();
        }

        // After the exit tasks, wait for each registered thread to end, rechecking live ones every
        // 250 ms. Threads that have ended or been collected are discarded.
        if (state != RUNNING) {
          if (shutdownThreads == null || shutdownThreads.isEmpty()) {
            return null;
          }

          WeakReference thread = (WeakReference)shutdownThreads.remove();
          Thread t = (Thread) thread.get();
          if (t != null && t.isAlive()) {
            // the thread is still alive - put it back on the queue and check
            // again later
            shutdownThreads.add(thread);
            wait(250);
          }
        } else {
          // we are running normally - check when the next task is to be
          // executed. wait until it is time to do it
          if (tasks.isEmpty()) {
            // Woken by a new earliest task, invoke(), invokeOnMainThread() or shutdown().
            wait();
          } else {
            long delay = tasks.peekPriority()
                  - System.currentTimeMillis();

            if (delay > 0) {
              // Waking early is harmless because the loop re-checks everything.
              wait(delay);
            }
          }
        }
      } catch (InterruptedException e) {
        // Interruption does not stop the schedule thread.
        log.log("nextTask: " + e.toString());
      }
    }
  }

  public void run() {
    thread = Thread.currentThread();
    try {
      TaskImpl task;
      while ((task = nextTask()) != null) {
        // run the task
        task.execute();
        Thread.yield();
      }
    } finally {
      synchronized (this) {
        // Reached even if nextTask() throws. Afterwards no new tasks are accepted, and shutdown()
        // is woken.
        state = FINISHED;
        notifyAll();
      }
    }
  }

  public Task schedule(Callback callback, Object args[], int firstMillis,
                       int repeatMillis, int repeatCount) {
    if (callback == null) throw new IllegalArgumentException("callback");
    if (firstMillis < 0) throw new IllegalArgumentException("delay");
    if (repeatMillis < 0) throw new IllegalArgumentException("period");
    if (repeatCount < 0) throw new IllegalArgumentException("count");

    // A count of 0 means repeat without limit, capped at Integer.MAX_VALUE runs.
    if (repeatCount == 0) repeatCount = Integer.MAX_VALUE;
    return reschedule(new TaskImpl(callback, args, repeatCount, repeatMillis),
        firstMillis);
  }

  /**
   * Stop the schedule thread after its exit tasks have run, and wait until it
   * has finished.
   */
  public synchronized void shutdown() {
    // The schedule thread cannot wait for itself to finish.
    if (Thread.currentThread() == thread) {
      throw new IllegalStateException();
    }
    // Later calls only wait for the same finish.
    if (state == RUNNING) {
      state = STOPPING;
      notify();
    }
    try {
      while (state != FINISHED) {
        wait();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
