package com.calnefen.rydrawing.cloud.task;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.util.Logger;

/**
 * Define a runnable task to execute with sync work.
 * <p>
 * add a generic type with data container
 */
public class BaseTask<T> implements Runnable, Comparable {

    /**
     * Tag for logcat
     */
    public static final String TAG = "BaseTask";

    /**
     * Task owner
     */
    protected TaskExecutor owner;

    /**
     * canceled flag
     */
    private boolean canceled;

    /**
     * enabled or disabled
     */
    protected boolean enabled = true;

    /**
     * data this task will work with
     */
    private T data;

    public BaseTask(TaskExecutor owner, T data) {
        this.data = data;
        this.owner = owner;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    protected void onPreExecute(T data) {
    }

    /**
     * The default returns 0, so run() does not finish the owner. The data must be non-null, since
     * toString is called on it.
     */
    protected int execute(T note) {
        Logger.debug(TAG, "Execute task : " + note.toString() + ", my thread Id is: " +
                Thread.currentThread().getId());
        return 0;
    }

    /**
     * Ordering uses getPriority alone, and equal priorities compare as 0.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        BaseTask other = (BaseTask) o;
        return this.getPriority() - other.getPriority();
    }

    protected void onPostExecute(T data) {
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void run() {
        // Does nothing once the owner has finished. A nonzero result from execute is passed to
        // owner.finish.
        if (owner.isFinished()) {
            return;
        }
        // onPostExecute runs only if execute returns normally, not if it throws.
        onPreExecute(data);
        int result = execute(data);
        onPostExecute(data);

        if (result != 0) {
            owner.finish(result);
        }
    }

    protected int getPriority() {
        return 0;
    }
}
