/*
 * A process-wide singleton that coordinates cloud sync for the logged-in user. It owns the
 * CloudSettings, a capacity cache and a CloudSyncController. It registers a connectivity receiver
 * that cancels any scheduled sync when the network becomes unavailable, and tries an idle sync
 * five seconds after it becomes available. Fragments subscribe to streams of local-count and
 * server changes. While auto-sync is off, a result can raise one non-cancelable tip dialog per uid
 * per process; its positive button turns auto-sync on and starts a sync, and closing it reports
 * back through SyncCallback. init always calls release first, so calling it again rebuilds
 * everything without leaking the receiver or subscriptions.
 */
package com.calnefen.rydrawing.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.base.TaskManager;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import com.trello.rxlifecycle2.android.FragmentEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashSet;
import java.util.Set;

public class CloudManager {
    public static final String TAG = "CloudManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CloudManager instance;

    /**
     * Field initialisers run before the constructor body, so taskManager is already set when the
     * constructor reads its context.
     */
    private TaskManager taskManager = TaskManager.getInstance();
    private Context context;

    private CloudSettings settings;

    // true if user has clicked 'auto sync' on 'sync tip' dialog
    private boolean syncConfirmed;

    private CloudDialog dialog;
    private BroadcastReceiver netReceiver;

    /**
     * A local change count above 20 gets the SyncTipDialog with the count; counts 1 to 20 get the
     * one-time CloudDialog.
     */
    private static final int LOCAL_SYNC_THRESHOLD = 20;
    /**
     * Volatile and lazily recreated by getCapacity and updateCapacity, because release sets it to
     * null.
     */
    private volatile CloudCapacityCache capacityCache;

    private CloudSyncController syncController;

    /**
     * Uids that have already seen a tip dialog in this process; it lives only in memory, so a
     * restarted process can prompt again, subject to the persisted CloudSettings flags.
     */
    private Set<String> shownUids = new HashSet<>(5);

    /**
     * Holds at most one watcher subscription, because subscribeSyncResult clears it before adding
     * a new one.
     */
    private CompositeDisposable disposables;

    public static CloudManager getInstance() {
        if (instance == null) {
            synchronized (CloudManager.class) {
                if (instance == null) {
                    instance = new CloudManager();
                }
            }
        }
        return instance;
    }

    private CloudManager() {
        context = taskManager.getContext();
        init();
    }

    /**
     * Runs release first, then rebuilds the disposables, the controller and the settings, so keys
     * are read for whichever uid is logged in now. The getCapacity call primes the capacity cache
     * from storage.
     */
    public void init() {
        release();

        // A new CompositeDisposable is needed because release disposes the old one, and a disposed
        // composite rejects any later add.
        disposables = new CompositeDisposable();

        syncController = new CloudSyncController(taskManager);
        settings = CloudSettings.load();
        getCapacity();

        registerNetReceiver();
    }

    private void registerNetReceiver() {
        netReceiver = new NetBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        //网络状态变化的广播
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the taskManager context; release unregisters it on the same context.
        taskManager.getContext().registerReceiver(netReceiver, intentFilter);
    }

    /**
     * Goes through requestSync, which ignores the auto-sync and Wi-Fi settings, unlike
     * startSyncIfIdle, which only starts when shouldAutoSync allows it.
     */
    public SyncState startSync() {
        return syncController.requestSync();
    }

    public SyncState startSyncIfIdle() {
        return syncController.startSyncIfIdle();
    }

    public SyncState finishSync(boolean cancelAll) {
        return syncController.finishSync(cancelAll);
    }

    public SyncState getSyncState() {
        return syncController.getState();
    }

    /**
     * 更新云容量
     */
    public void updateCapacity(UserCloudCapacity capacity) {
        if (capacityCache == null) {
            capacityCache = new CloudCapacityCache();
        }
        capacityCache.setCapacity(capacity);
    }

    public UserCloudCapacity getCapacity() {
        if (capacityCache == null) {
            capacityCache = new CloudCapacityCache();
        }
        return capacityCache.getCapacity();
    }


    public void watchLocalChanges(final BaseFragment fragment, final SyncCallback callback) {
        subscribeSyncResult(CloudSyncObservables.observeLocalCount(), fragment, callback);
    }

    public void watchServerChanges(final BaseFragment fragment, final SyncCallback callback) {
        subscribeSyncResult(CloudSyncObservables.observeServerChanges(), fragment, callback);
    }

    /**
     * Watches both local and server changes for as long as the fragment lives, prompting through
     * callback; unregisterSyncCallback stops watching.
     */
    public void registerSyncCallback(final BaseFragment fragment, final SyncCallback callback) {
        // Local and server results are merged into one subscription, so a single dialog flow
        // handles both kinds.
        subscribeSyncResult(CloudSyncObservables.observeLocalCount()
                .mergeWith(CloudSyncObservables.observeServerChanges()), fragment, callback);
    }

    /**
     * Clears every watcher subscription whatever arguments are passed, because only one is kept at
     * a time.
     */
    public void unregisterSyncCallback(BaseFragment fragment, SyncCallback callback) {
        disposables.clear();
    }

    /**
     * Does nothing when nobody is logged in or auto-sync is already on, since prompts only target
     * users without auto-sync. Otherwise the previous watcher is replaced, the work runs on the io
     * scheduler, results arrive on the main thread, and the stream ends when the fragment reaches
     * DESTROY.
     */
    public void subscribeSyncResult(Observable<CloudSyncObservables.SyncResult> observable, final BaseFragment fragment, final SyncCallback callback) {
        if (!LoginHelper.isLogin()) {
            return;
        }

        if (settings.autoSync) {
            return;
        }

        disposables.clear();

        Disposable disposable = observable.compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CloudSyncObservables.SyncResult>() {
                    @Override public void accept(CloudSyncObservables.SyncResult syncResult)
                            throws Exception {
                        handleSyncResult(fragment.getActivity(), callback, syncResult);
                    }
                });
        disposables.add(disposable);
    }

    private void handleSyncResult(Context context, SyncCallback callback, CloudSyncObservables.SyncResult result) {
        // Checked again on each result, because auto-sync may have been switched on after the
        // subscription started.
        if (settings.autoSync) {
            return;
        }

        //防止再次弹出dialog
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // 1: local count changed, 2: server changed
        switch (result.source) {
            // Only KIND_LOCAL and KIND_SERVER are handled; any other source is ignored.
            case CloudSyncObservables.SyncResult.KIND_LOCAL:
                showLocalSyncDialog(context, callback, result);
                break;
            case CloudSyncObservables.SyncResult.KIND_SERVER:
                showCloudSyncDialog(context, callback, result);
                break;
        }

    }

    /**
     * 本地数量变化
     */
    private void showLocalSyncDialog(Context context, SyncCallback callback, CloudSyncObservables.SyncResult result) {
        // For example, 25 changes show the SyncTipDialog with "25" in its text unless the user
        // chose never to be reminded. 5 changes show the plain CloudDialog only if its tip was
        // never shown to this uid. 0 shows nothing.
        if (result.changeCount > LOCAL_SYNC_THRESHOLD) {
            if (CloudSettings.isNeverRemindLocalNotSync()) {
                return;
            }

            if (hasShownDialog()) {
                return;
            }

            // Marked before the dialog appears, so further results for this uid in this process
            // are ignored from now on.
            markDialogShown();
            DialogClickListener listener = new DialogClickListener(this, context, callback);
            dialog = new SyncTipDialog(context, listener);
            dialog.setOnDismissListener(new DialogDismissListener(dialog, this, callback));

            // The result is stored as the tag so getDialogEventName and DialogDismissListener can
            // later tell which source raised the dialog.
            dialog.setTag(result);
            dialog.setTitle(R.string.cloud_storage_sync_local_title);
            String text = context.getString(R.string.cloud_storage_sync_local_explanation_android,
                    result.changeCount + "");
            dialog.setTipsText(text);
            dialog.setShowAnimation(true);
            dialog.setDimBehind(true);

            dialog.showNonCancelable();

        } else if (result.changeCount > 0) {
            if (CloudSettings.isTipShown()) {
                return;
            }

            if (hasShownDialog()) {
                return;
            }

            markDialogShown();
            // Persisted, so this small-change tip appears at most once per uid across runs, while
            // the large-change tip can come back in each new process until never-remind is set.
            CloudSettings.markTipShown();
            DialogClickListener listener = new DialogClickListener(this, context, callback);
            dialog = new CloudDialog(context, listener);
            dialog.setOnDismissListener(new DialogDismissListener(dialog, this, callback));

            dialog.setTag(result);
            dialog.showNonCancelable();
        }
    }

    /**
     * 云端变化
     * */
    private void showCloudSyncDialog(Context context, SyncCallback callback, CloudSyncObservables.SyncResult result) {
        // The server tip is shown at most once per uid; the flag is persisted before the dialog is
        // shown.
        if (CloudSettings.isServerNotSyncTipShown()) {
            return;
        }

        if (result.changeCount > 0) {
            if (hasShownDialog()) {
                return;
            }

            markDialogShown();

            CloudSettings.markServerNotSyncTipShown();
            DialogClickListener listener = new DialogClickListener(this, context, callback);
            dialog = new SyncTipDialog(context, listener);
            dialog.setOnDismissListener(new DialogDismissListener(dialog, this, callback));

            dialog.setTag(result);
            dialog.setTitle(R.string.cloud_storage_sync_cloud_title);
            int count = result.changeCount;
            // A count of 1 uses the singular string; any other count uses the _android format,
            // both filled with the count as text.
            int formatId = count == 1 ? R.string.cloud_storage_sync_cloud_explanation
                    : R.string.cloud_storage_sync_cloud_explanation_android;
            String text = context.getString(formatId,
                    count + "");
            dialog.setTipsText(text);

            dialog.setRightText(R.string.cloud_storage_sync_cloud_button_sync);
            dialog.setLeftText(R.string.cloud_storage_sync_cloud_button_sync_later);

            dialog.showNonCancelable();
        }
    }

    public void scheduleSync() {
        syncController.scheduleDefaultSync();
    }

    public void cancelScheduledSync() {
        syncController.cancelScheduledSync();
    }

    /**
     * Only sends an async request to CloudServlet and returns; this method never touches
     * capacityCache.
     */
    public void requestCloudCapacity() {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(40000);
        taskManager.sendRequestAsync(CloudServlet.class, dataBridge);
    }

    public void updateSettings(CloudSettings settings) {
        // The caller may pass this same settings object, as onDialogClick does; copyFrom then
        // copies it onto itself and writes both flags to storage.
        this.settings.copyFrom(settings);

        // if user has closed 'auto sync', his confirm doesn't work
        if (!settings.autoSync) {
            // Turning auto-sync off clears an earlier confirm, so the next dialog dismissal is
            // judged afresh.
            syncConfirmed = false;
        }
    }

    public CloudSettings getSettings() {
        return settings;
    }

    public class NetBroadcastReceiver extends BroadcastReceiver {

        /**
         * Runs on every connectivity broadcast. When there is no active network at all, it returns
         * without cancelling the scheduled sync.
         */
        @Override public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return;
            }

            if (!activeNetworkInfo.isAvailable()) {
                CloudManager.this.cancelScheduledSync();
            } else {
                // 5s后再启动同步
                BaseApplication.mainHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        // startSyncIfIdle still checks shouldAutoSync, so this only syncs when
                        // auto-sync is on and the Wi-Fi-only rule is met.
                        CloudManager.this.startSyncIfIdle();
                    }
                }, 5000L);
            }
        }

    }

    /**
     * The reference is set to null as well, so handleSyncResult and onConfigurationChanged do not
     * act on a dismissed dialog.
     */
    public void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Tears down the dialog, the subscriptions, the settings, the capacity cache, the controller
     * and the receiver, then clears the syncing tracker.
     */
    public void release() {
        dismissDialog();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }

        settings = null;
        capacityCache = null;

        if (syncController != null) {
            syncController.release();
        }

        // unregisterReceiver can throw, for example on the first init before any receiver exists,
        // or after an earlier release; the exception is only logged.
        try {
            taskManager.getContext().unregisterReceiver(netReceiver);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        SyncingTracker.clearSyncing();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (dialog != null) {
            // Lets an open dialog lay itself out again after a configuration change such as
            // rotation.
            dialog.updateLayout(newConfig);
        }
    }

    public interface SyncCallback {
        void onResult(SyncState state);
    }

    private static class DialogClickListener implements DialogInterface.OnClickListener {

        private CloudManager manager;
        private SyncCallback callback;
        private Context context;

        public DialogClickListener(CloudManager manager, Context context, SyncCallback callback) {
            this.manager = manager;
            this.callback = callback;
            this.context = context;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            manager.onDialogClick(dialog, which, context, callback);
        }
    }

    /**
     * Positive button: if auto-sync was off, it is switched on and saved, and when online an idle
     * sync starts. If a callback exists, syncConfirmed is set before the state is reported, so
     * DialogDismissListener does not report a second time.
     */
    private void onDialogClick(DialogInterface dialog, int which, Context context, SyncCallback callback) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                CloudSettings settings = getSettings();
                if (!settings.autoSync) {
                    settings.autoSync = true;
                    updateSettings(settings);

                    boolean isConnected = NetworkUtils.isNetworkAvailable(taskManager.getContext());

                    if (isConnected) {
                        SyncState state = startSyncIfIdle();
                        if (callback != null) {
                            syncConfirmed = true;
                            callback.onResult(state);
                        }
                    }
                }

                dialog.dismiss();
                // The event name must be built from this.dialog before the field is set to null on
                // the next line; getDialogEventName reads its tag.
                MobclickAgent.onEvent(context, getDialogEventName(this.dialog, which));
                this.dialog = null;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                MobclickAgent.onEvent(context, getDialogEventName(this.dialog, which));
                this.dialog = null;
                break;
        }
    }

    /**
     * On dismissal, a null result is reported when auto-sync is on but no confirmed result was
     * sent, for example when the positive button was pressed while offline. A local-change dialog
     * whose close is enabled also turns off further local reminders.
     */
    private static class DialogDismissListener implements DialogInterface.OnDismissListener {
        private CloudDialog dialog;
        private CloudManager manager;
        private SyncCallback callback;

        public DialogDismissListener(CloudDialog dialog, CloudManager manager,
                SyncCallback callback) {
            this.dialog = dialog;
            this.manager = manager;
            this.callback = callback;
        }

        @Override public void onDismiss(DialogInterface dialog) {
            // if user set 'auto sync', this will auto callback within confirm, ignore
            if (manager.getSettings().autoSync && !manager.syncConfirmed) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            Object tag = this.dialog.getTag();
            if (tag != null && tag instanceof CloudSyncObservables.SyncResult
                    && ((CloudSyncObservables.SyncResult) tag).source
                    == CloudSyncObservables.SyncResult.KIND_LOCAL && this.dialog.isCloseEnabled()) {
                CloudSettings.markNeverRemindLocalNotSync();
            }
        }
    }

    /**
     * Picks one of four analytics event names from the button and the tagged result's source. If
     * the positive branch matches neither source, control falls into the negative checks, which
     * also fail, and the result is an empty string.
     */
    private String getDialogEventName(CloudDialog dialog, int which) {
        Object tag = dialog.getTag();
        CloudSyncObservables.SyncResult result = (tag != null && tag instanceof CloudSyncObservables.SyncResult)
                ? (CloudSyncObservables.SyncResult) tag : null;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (result.source == CloudSyncObservables.SyncResult.KIND_LOCAL) {
                    return "tap_local_sync";
                } else if (result.source == CloudSyncObservables.SyncResult.KIND_SERVER) {
                    return "tap_cloud_sync";
                }
            case DialogInterface.BUTTON_NEGATIVE:
                if (result.source == CloudSyncObservables.SyncResult.KIND_LOCAL) {
                    return "tap_local_not_sync";
                } else if (result.source == CloudSyncObservables.SyncResult.KIND_SERVER) {
                    return "tap_cloud_not_sync";
                }
        }

        return "";
    }

    private boolean hasShownDialog() {
        // Keyed by the uid at call time, so switching accounts allows a new prompt.
        return shownUids.contains(LoginHelper.getUid());
    }

    private void markDialogShown() {
        shownUids.add(LoginHelper.getUid());
    }

}
