/*
 * Runs a list of tasks on a single thread or a fixed pool and blocks the caller in runAll. The
 * wait ends once onTaskFinished has been called as many times as there are tasks, or earlier when
 * finish or setState(STATE_DONE) is called. finish stores the code that runAll returns. reset
 * installs a new list and an optional callback, which runAll runs on the caller's thread after the
 * wait.
 */
package com.calnefen.rydrawing.cloud.task;

import com.calnefen.rydrawing.util.Logger;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Describe: 任务执行器 */
public class TaskExecutor {
  public static final String TAG = "TaskExecutor";
  private ExecutorService executor;

  private List<BaseTask<Object>> tasks;
  private BaseTask<Object> callback;
  private volatile boolean finished;
  private int resultCode = 0;
  private boolean shutdownOnFinish;
  private Object counterLock;
  private volatile int completedCount;

  public TaskExecutor(List<BaseTask<Object>> tasks, int workCount, boolean shutdown) {
    this(workCount, shutdown);
    this.tasks = tasks;
  }

  public void reset(List<BaseTask<Object>> tasks, BaseTask<Object> callback) {
    this.tasks = tasks;
    this.callback = callback;
    this.completedCount = 0;
  }

  /**
   * If finished is set during submission, the remaining tasks are not submitted and the pool is
   * stopped.
   */
  public int runAll() {
    for (int i = 0; i < tasks.size(); i++) {
      if (!finished) {
        executor.execute(tasks.get(i));
      } else {
        shutdown();
        break;
      }
    }

    synchronized (this) {
      try {
        // Both conditions are rechecked under the monitor, so a notify that arrives before the
        // caller starts waiting is not lost.
        while (!finished && completedCount < tasks.size()) {
          this.wait();
        }
        if (callback != null) {
          callback.run();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        Logger.error(TAG, e.getMessage());
      } finally {
        // After shutdownNow, the pool rejects later submissions, so this executor cannot run
        // another list.
        if (shutdownOnFinish) {
          shutdown();
        }
      }
    }

    return resultCode;
  }

  public boolean isShutdownOnFinish() {
    return shutdownOnFinish;
  }

  public boolean isFinished() {
    return finished;
  }

  public void onTaskFinished() {
    synchronized (counterLock) {
      completedCount++;
      Logger.error("task", "onTaskExecuteEnd : counter is :" + completedCount);
      Logger.error("task", "onTaskExecuteEnd : task size is :" + tasks.size());
      // Only the completion that brings the count up to the list size wakes runAll; earlier ones
      // just increment the count.
      if (completedCount >= tasks.size()) {
        synchronized (this) {
          Logger.error("task", "notify TaskExecutor");
          notify();
        }
      }
    }
  }

  public TaskExecutor(int workCount, boolean shutdown) {
    // newFixedThreadPool throws IllegalArgumentException for a workCount of zero or less.
    if (workCount == 1) {
      executor = Executors.newSingleThreadExecutor();
    } else {
      executor = Executors.newFixedThreadPool(workCount);
    }
    counterLock = new Object();
    shutdownOnFinish = shutdown;
  }

  public void shutdown() {
    // shutdownNow interrupts running tasks and discards queued ones.
    executor.shutdownNow();
  }

  /**
   * STATE_DONE stops further submissions in runAll and wakes the waiting caller, keeping the
   * result code; other states change nothing.
   */
  public void setState(int state) {
    if (state == TaskState.STATE_DONE) {
      finished = true;
      synchronized (this) {
        this.notify();
      }
    }
  }

  /**
   * Sets runAll's return value and ends the wait early, even while tasks are still counted as
   * pending.
   */
  public void finish(int errorCode) {
    resultCode = errorCode;
    finished = true;
    synchronized (this) {
      this.notify();
    }
  }
}
