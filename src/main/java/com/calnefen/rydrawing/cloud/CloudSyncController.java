/*
 * Tracks a volatile sync state and starts CloudAutoMachine runs, either on demand or from a
 * main-looper Handler whose message 0 means a delayed sync. It listens on the RxManager TaskResult
 * stream. Result code 2 puts the state back to idle and, if auto-sync still applies, schedules the
 * next run after SYNC_INTERVAL_MS, so automatic syncs repeat five minutes after each one finishes.
 * The start and finish methods are synchronized. release cancels any running sync, unsubscribes
 * and drops pending messages.
 */
package com.calnefen.rydrawing.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnefen.rydrawing.base.TaskManager;
import com.calnefen.rydrawing.cloud.result.TaskResult;
import com.calnefen.rydrawing.cloud.sync.CloudAutoMachine;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class CloudSyncController {
    private TaskManager  app;
    private CloudAutoMachine syncer;
    private volatile SyncState state;
    private Observable<TaskResult> eventObservable;
    private Disposable     eventSubscription;

    /**
     * Every message starts a sync attempt, and startCloudSync checks shouldAutoSync again at that
     * time.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            startCloudSync();
        }
    };

    public CloudSyncController(TaskManager app) {
        this.app = app;

        state = SyncState.STATE_IDLE;
        syncer = new CloudAutoMachine();

        eventObservable = RxManager.getInstance().observeTag(TaskResult.class);
        eventSubscription = eventObservable.subscribe(new Consumer<TaskResult>() {
            @Override public void accept(TaskResult result) throws Exception {
                // 2: cloud sync finished
                if (result.resultCode == 2) {
                    // The state returns to idle on result code 2 whatever the outcome of the sync.
                    state = SyncState.STATE_IDLE;

                    if (shouldAutoSync()) {
                        // Any pending message is removed first, so at most one delayed sync is
                        // queued.
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, CloudSettings.SYNC_INTERVAL_MS);
                    }
                }
            }
        });
    }

    public SyncState getState() {
        return state;
    }

    /**
     * A manual request that ignores the auto-sync and Wi-Fi settings. It returns SYNCING if a sync
     * is already running, ERROR when offline, and otherwise starts the machine.
     */
    public synchronized SyncState requestSync() {
        if (state == SyncState.STATE_SYNCING) {
            return SyncState.STATE_SYNCING;
        }

        if (!NetworkUtils.isNetworkAvailable(app.getContext())) {
            return SyncState.STATE_ERROR;
        }

        state = SyncState.STATE_SYNCING;
        syncer.start();

        return SyncState.STATE_START_SUCCESS;
    }

    public void scheduleDefaultSync() {
        scheduleSync(CloudSettings.SYNC_INTERVAL_MS);
    }

    /**
     * For example, auto-sync on, Wi-Fi-only on, and the device on mobile data gives false. Null
     * settings, which follow CloudManager.release, also give false.
     */
    boolean shouldAutoSync() {
        CloudSettings settings = CloudManager.getInstance().getSettings();
        if (settings == null) {
            return false;
        }

        if (!settings.autoSync) {
            return false;
        }

        return !settings.autoSyncOnlyWifi || NetworkUtils.isWifi(app.getContext());
    }

    /**
     * When not idle, returns the current state without starting anything.
     */
    public synchronized SyncState startSyncIfIdle() {
        if (state == SyncState.STATE_IDLE) {
            return startCloudSync();
        } else {
            return state;
        }
    }

    public synchronized SyncState startCloudSync() {
        Logger.debug("CloudSyncState", "startCloudSync");
        // The auto-sync check comes first, so this returns IDLE even while a sync is running if
        // auto-sync has since been turned off.
        if (!shouldAutoSync()) {
            return SyncState.STATE_IDLE;
        }

        if (state == SyncState.STATE_SYNCING) {
            return SyncState.STATE_SYNCING;
        }

        state = SyncState.STATE_SYNCING;
        syncer.start();

        return SyncState.STATE_START_SUCCESS;
    }

    public void cancelScheduledSync() {
        handler.removeMessages(0);
    }

    protected synchronized void resetState() {
        state = SyncState.STATE_IDLE;
    }

    /**
     * The state is set to idle straight after the cancel call and does not wait for the machine to
     * stop.
     */
    protected synchronized SyncState finishSync(boolean cancelAll) {
        if (cancelAll) {
            syncer.cancelAll();
        } else {
            syncer.cancelCurrent();
        }

        state = SyncState.STATE_IDLE;
        return state;
    }

    public void scheduleSync(long delayInMs) {
        // Replaces any pending sync, so the new delay counts from now.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, delayInMs);
    }

    public void release() {
        // A running sync is cancelled entirely before the subscription and pending messages are
        // dropped.
        if (state == SyncState.STATE_SYNCING) {
            finishSync(true);
        }

        RxManager.getInstance().removeSubject(TaskResult.class, eventObservable);
        eventSubscription.dispose();
        handler.removeMessages(0);
    }
}
