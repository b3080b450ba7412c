/*
 * Runs the sync steps listed in CloudStepTypes.ORDER one after another on the TaskManager
 * executor. Progress is broadcast through RxManager as TaskResult codes: 1 at start, 3 when a step
 * ends canceled (with an error code as payload), and 2 at the end. The loop thread hands each step
 * to the executor and then waits on the machine's own monitor, so the next step is not created
 * until that wait returns. currentTask, running and cancelRequested are shared between the loop
 * thread and callers of the cancel methods.
 */
package com.calnefen.rydrawing.cloud.sync;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.base.TaskManager;
import com.calnefen.rydrawing.cloud.SyncingTracker;
import com.calnefen.rydrawing.cloud.model.CloudErrorCode;
import com.calnefen.rydrawing.cloud.result.TaskResult;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.util.Logger;

import java.util.concurrent.Executor;

public class CloudAutoMachine {
    public static final String TAG = "CloudAutoMachine";
    private int[] steps;
    private CloudTask currentTask;
    private volatile boolean running;
    private volatile boolean cancelRequested;
    private Executor executor;
    private CloudDbManager dbManager;

    public CloudAutoMachine() {

        this.executor = TaskManager.getInstance().getExecutor();
        this.steps = CloudStepTypes.ORDER;
        dbManager = new CloudDbManager(DatabaseHelper.getInstance().getSession());
    }

    public void start() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, " onStart");
                // The check and the set happen together under the monitor, so two start calls
                // racing on the executor cannot both enter the loop. A start while a run is active
                // returns without doing anything.
                synchronized (CloudAutoMachine.this) {
                    if (running) {
                        return;
                    }
                    running = true;
                }
                postState(1, null);
                for (int i = 0; i < steps.length; i++) {
                    final int type = steps[i];
                    currentTask = CloudStepTypes.Factory.create(type, CloudAutoMachine.this);
                    // execute is called while the monitor is held. A step that finishes at once
                    // cannot notify before wait has released the monitor, so its wake-up is not
                    // lost.
                    synchronized (CloudAutoMachine.this) {
                        executor.execute(currentTask);
                        try {
                            CloudAutoMachine.this.wait();
                        } catch (InterruptedException e) {
                            // On interrupt the running step is canceled, the interrupt flag is
                            // restored and the loop is left. The end state 2 is still posted
                            // below.
                            Logger.error(TAG, e.getMessage());
                            currentTask.cancel();
                            Thread.currentThread().interrupt();
                            break;
                        } finally {
                            // This runs on every way out of wait, the interrupt path included. A
                            // step that reports itself canceled stops the whole loop, so later
                            // steps do not run after either cancel method. cancelAll only changes
                            // the payload to CANCEL_SILENCE instead of the step's own error code.
                            if (currentTask.isCanceled()) {
                                postState(3, cancelRequested ? CloudErrorCode.CANCEL_SILENCE : currentTask.getErrorCode());
                                Logger.debug(TAG, " onCanceled");
                                break;
                            }
                        }
                    }
                }
                SyncingTracker.clearSyncing();
                currentTask = null;
                // Cleared before the end state is posted: whoever hears it sees the machine idle and
                // may start the next run at once, which would otherwise be dropped.
                running = false;
                cancelRequested = false;
                postState(2, null);
                Logger.debug(TAG, " onEnd");
            }
        };
        executor.execute(runnable);
    }

    public void cancelCurrent() {
        // The field is read once into a local, so the null check and the cancel act on the same
        // task even if the loop thread replaces or clears the field in between.
        CloudTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }

    public void cancelAll() {
        cancelRequested = true;
        CloudTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }

    public CloudTask getCurrentTask() {
        return currentTask;
    }

    private void postState(int state, Object payload) {
        TaskResult result = new TaskResult();
        result.resultCode = state;
        result.payload = payload;
        RxManager.getInstance().post(result);
    }


    public CloudDbManager getDbManager() {
        return dbManager;
    }
}
