/*
 * Drives the notebook gallery screen. It loads notebooks and flagged notes from the local database
 * on worker threads and hands them to the view, and it walks the drawing board over Bluetooth from
 * scan, through the security check, to page sync. subscribeAll must run first, because it sets
 * deviceManager and drawingManager, which most other methods use. Every subscription here ends at
 * the CLEAR lifecycle event. Board storage is queried through getDeviceStorageInfo:
 * storageRequested allows one request at a time, and pendingStorageRefresh marks timer requests,
 * whose replies only set the red point. Cloud sync results are shown only after onRefresh has
 * started a sync.
 */
package com.calnefen.rydrawing.gallery.mvp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.BleStateEvent;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.PushEvent;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.model2.StrokeStyle;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.SyncState;
import com.calnefen.rydrawing.cloud.result.TaskResult;
import com.calnefen.rydrawing.event.EmptyEvent;
import com.calnefen.rydrawing.event.IdsEvent;
import com.calnefen.rydrawing.event.IntentHolder;
import com.calnefen.rydrawing.event.NoteEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.util.CategoryUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GalleryPresenter extends BaseViewModel<GalleryContract.Presenter, GalleryContract.View> implements GalleryContract.Presenter {
    /**
     * The what code of the handler's delayed check. scheduleNoConnectTip posts it 1500 ms ahead,
     * and resetSyncState removes any that is still pending.
     */
    private static final int MSG_CHECK_CONNECTION = 1001;
    /**
     * Storage replies, security events and UID checks must carry this result code to count as a
     * success; any other value skips their success branches.
     */
    private static final int SUCCESS_CODE = 10000;
    /**
     * Request codes that onActivityResult dispatches on. The first three reload the whole notebook
     * list on RESULT_OK, and the edit code reloads either one notebook or all of them.
     */
    public static final int REQUEST_CATEGORY_RESULT = 0x78;
    public static final int REQUEST_NOTE_RESULT = 0x79;
    public static final int REQUEST_CATEGORY_DELETE = 0x7a;
    public static final int REQUEST_CATEGORY_EDIT = 0x7b;

    /**
     * Boolean intent extra keys. handleRefreshIntent reads NOTE_SYNC_EXTRA to choose between
     * scanning and resetting, and reads NOTE_SYNC_DEVICE_EXTRA to decide whether to show the login
     * dialog.
     */
    public static final String NOTE_SYNC_EXTRA = "n_s";
    public static final String NOTE_HOME_NEW_SYNC_EXTRA = "n_h_n_s";
    public static final String NOTE_SYNC_DEVICE_EXTRA = "n_s_d";

    private static final int SYNC_INTERVAL_MINUTES = 5;

    /**
     * Holds the result of a notebook load. It is built on a worker thread and applied on the main
     * thread, so the presenter's lists change in one place only. favorites holds what the view
     * shows, selectedIndex the position to select, and coverBitmap the cover drawn from the full
     * list.
     */
    private final class CategoryPage {
        List<Category> categories;
        List<Category> favorites;
        int selectedIndex;
        Bitmap coverBitmap;

        CategoryPage() {
            categories = new ArrayList<>();
        }

        /**
         * Works on a copy, so sorting and replacing entries on a worker thread leave the
         * presenter's live list untouched until applyToPresenter runs.
         */
        CategoryPage(List<Category> origin) {
            categories = ListUtils.copyList(origin);
        }

        /**
         * Swaps both presenter lists together. It is called only from main-thread consumers, the
         * same thread where getCategoryCount and onCategoryOptionClicked read the lists.
         */
        void applyToPresenter() {
            GalleryPresenter.this.categories = categories;
            GalleryPresenter.this.categoryCache = favorites;
        }
    }

    private static final String TAG = "GalleryPresenter";
    static final boolean DEBUG = false;

    private static final String CATEGORY_STYLE_HOME_KEY = "category_style_home";
    /**
     * Full notebook list from the last applied load. getCategoryCount and onCategoryOptionClicked
     * index into it, and loadCoverBitmap draws the cover from a copy of it.
     */
    private List<Category> categories;
    /**
     * Favorite notebooks the view shows. applyToPresenter replaces this list together with
     * categories, and loadCoverBitmap passes it back to the view.
     */
    private List<Category> categoryCache;
    /**
     * Flagged notes. The loads reassign this list from worker threads, and getNotes and
     * getNoteCount read it.
     */
    private List<Note> notes;
    private BleManager.SyncCallback deviceListener;
    /**
     * Main-thread handler for the delayed no-connection tip and for delayed runnables. The tip
     * appears only if, 1500 ms after scheduling, the board is neither connected nor connecting.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_CONNECTION:
                    // The icon is refreshed whatever the outcome, so a connection that finished
                    // during the delay is shown too.
                    view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                    if (!BleManager.requireInstance().isConnected() && !BleManager.requireInstance().isConnecting()) {
                        view.showToast(R.string.notelist_device_no_connect_tips, Toast.LENGTH_SHORT);
                    }
                    break;
            }
        }
    };
    /**
     * Both managers are null until subscribeDeviceEvents assigns them.
     */
    private BleManager deviceManager;
    private RyDrawingManager drawingManager;
    /**
     * When true, the next successful storage reply opens the sync dialog through syncWithDevice
     * instead of calling syncPagesWithDialog directly. resetSyncState and handleRefreshIntent set
     * it; the first such reply and the failure paths clear it.
     */
    private boolean firstLoad = true;
    /**
     * Subscription of the storage polling timer. cancelSyncTimer disposes it and startSyncTimer
     * replaces it.
     */
    private io.reactivex.disposables.Disposable syncDisposable;
    /**
     * Time of the last accepted sync tap. onSyncClicked uses it to drop taps that come within 10
     * seconds.
     */
    private long lastSyncTime;
    private CloudManager.SyncCallback cloudListener = new CloudManager.SyncCallback() {
        @Override
        public void onResult(SyncState state) {
            if (state == null) {
                return;
            }
            switch (state) {
                case STATE_START_SUCCESS:
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * onRefresh sets this when a cloud sync starts without error. TaskResult events are ignored
     * while it is false, and a resultCode 2 result clears it.
     */
    private boolean cloudRefreshAllowed;
    /**
     * True while the outstanding storage request came from the polling timer, so that its reply
     * only updates the red point.
     */
    private boolean pendingStorageRefresh;
    /**
     * True while a getDeviceStorageInfo request is outstanding, and tryRequestStorage refuses to
     * send a second one. The sync callbacks, the failure paths, onSyncCancelled and a disconnect
     * clear it.
     */
    private boolean storageRequested;

    public GalleryPresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * Asks the view about coarse and fine location together. autoConnect returns at once when this
     * is false.
     */
    private boolean hasLocationPermission() {
        String[] requiredPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        return view.hasPermissions(requiredPermissions);
    }

    /**
     * Starts a new sync round once the board is usable. firstLoad makes the coming storage reply
     * open the sync dialog, tryRequestStorage sends the request unless one is already out, and any
     * pending no-connection tip is dropped.
     */
    private void resetSyncState() {
        firstLoad = true;
        tryRequestStorage();
        handler.removeMessages(MSG_CHECK_CONNECTION);
        view.setConnectEnabled(deviceManager.isConnected());
        view.showConnectRedPoint(false);
    }

    /**
     * Creates the notebook named by the default-notebook string, marks it as the default and
     * stores it before returning, so the next getAll includes it.
     */
    private Category createDefaultCategory() {
        Category category = new Category(AppHolder.getAppContext().getResources().getString(R.string.notebook_home_default_notebook));
        category.setDefault();
        CategoryDBHelper.insertCategory(category);
        return category;
    }

    private void startConnect() {
        view.openConnection();
    }

    /**
     * Connects the Bluetooth side. It caches the managers, subscribes on the main thread to board
     * state, storage replies, security results and push events, and then installs the sync
     * callback.
     */
    private void subscribeDeviceEvents() {
        deviceManager = BleManager.requireInstance();
        drawingManager = deviceManager.getDrawingManager();

        RxManager.getInstance().<BleStateEvent>observeTag(BleStateEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleStateEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull BleStateEvent bleStateEvent) throws Exception {
                        if (!view.isViewActive()) {
                            return;
                        }
                        // Type 2 only schedules the delayed no-connection tip.
                        switch (bleStateEvent.type) {
                            case 2:
                                scheduleNoConnectTip();
                                break;
                            // bound device found while scanning
                            case 3:
                                String bindDevice = deviceManager.getBoundDeviceAddress();
                                // Events without a device, or events that arrive before a drawing
                                // manager exists, are dropped.
                                if (bleStateEvent.device == null || drawingManager == null) {
                                    return;
                                }

                                // Only the bound address triggers a connect; a null bound address
                                // never matches. Scanning is stopped before the connect call.
                                if (bleStateEvent.device.getAddress().equals(bindDevice)) {
                                    Logger.logInfo(TAG, "DEVICE_FOUNDED: address = " + bleStateEvent.device.getAddress());
                                    deviceManager.stopScanIfRunning();
                                    deviceManager.connectDevice(bleStateEvent.device);
                                }
                                break;
                            // bluetooth adapter state changed
                            case 4:
                                switch (bleStateEvent.state) {
                                    // Turning the adapter off stops scanning, and turning it on
                                    // restarts the scan for the bound board. This is how a scan
                                    // resumes after startScan had to enable Bluetooth.
                                    case BluetoothAdapter.STATE_OFF:
                                        deviceManager.stopScanIfRunning();
                                        break;
                                    case BluetoothAdapter.STATE_ON:
                                        String deviceAddress = deviceManager.getBoundDeviceAddress();
                                        if (!TextUtils.isEmpty(deviceAddress)) {
                                            startScan(deviceManager.getBoundDeviceAddress());
                                        }
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        RxManager.getInstance().<StrokeStyle>observeTag(StrokeStyle.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StrokeStyle>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull StrokeStyle strokeStyle) throws Exception {
                        // Replies that arrive while no request is outstanding are ignored.
                        if (!storageRequested) {
                            return;
                        }
                        // Reply to a timer request. Both flags are cleared and only the status is
                        // set. It is true when the result is a success with pageCount and usedSize
                        // both above zero.
                        if (pendingStorageRefresh) {
                            pendingStorageRefresh = false;
                            storageRequested = false;
                            if (strokeStyle.resultCode == SUCCESS_CODE && strokeStyle.pageCount > 0 && strokeStyle.usedSize > 0) {
                                view.showConnectRedPoint(true);
                            } else {
                                view.showConnectRedPoint(false);
                            }
                            return;
                        }
                        // A success with zero pages or a zero used size goes to the else branch.
                        if (strokeStyle.resultCode == SUCCESS_CODE && strokeStyle.pageCount > 0 && strokeStyle.usedSize > 0) {
                            // On the success path storageRequested stays set until deviceListener
                            // reports the end of the sync, so no further storage request goes out
                            // in the meantime.
                            view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                            // The first reply after resetSyncState goes through syncWithDevice,
                            // which asks the user first. Later replies sync directly, unless the
                            // dialog is already open and still waiting for an answer.
                            if (firstLoad) {
                                firstLoad = false;
                                syncWithDevice(strokeStyle.usedSize, strokeStyle.pageCount);
                            } else {
                                if (view.isSyncDialogShowing()) {
                                    return;
                                }
                                deviceManager.syncPagesWithDialog(strokeStyle.usedSize, strokeStyle.pageCount);
                            }
                        } else {
                            // Nothing to sync: the round ends, the flag is released for the next
                            // request, and polling resumes after a full five-minute wait.
                            firstLoad = false;
                            storageRequested = false;
                            view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                            view.showToast(R.string.write_board_state_sync_no_pages, Toast.LENGTH_SHORT);
                            startSyncTimer(true);
                        }
                    }
                });

        RxManager.getInstance().<DeviceEvent>observeTag(DeviceEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceEvent>() {
                    @Override
                    public void accept(DeviceEvent securityEvent) throws Exception {
                        if (!view.isViewActive()) {
                            return;
                        }
                        // Type 0 carries the security state and type 4 the UID check result; both
                        // act only on SUCCESS_CODE. The branches match onSecurityEvent, which the
                        // view can call directly.
                        switch (securityEvent.getType()) {
                            case 0:
                                Logger.logInfo(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + securityEvent.resultCode + ", arg1" + securityEvent.data);
                                if (securityEvent.resultCode == SUCCESS_CODE) {
                                    // Data 0 asks the board to verify the logged-in uid, and the
                                    // answer comes back as a type 4 event.
                                    if ((Integer) securityEvent.data == 0) {
                                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                                    } else if ((Integer) securityEvent.data == 0xFF) {
                                        BleDevice bleDevice = deviceManager.getConnectedDevice();
                                        if (bleDevice != null) {
                                            if (bleDevice.isNewDevice()) {
                                                deviceManager.clearBoundDevice();
                                                if (deviceManager.isConnected()) {
                                                    deviceManager.disconnect(false);
                                                }
                                                // The round ends here: no sync dialog is due and no
                                                // storage request is outstanding.
                                                firstLoad = false;
                                                storageRequested = false;
                                                view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                                                notifyNoDeviceTips();
                                            } else {
                                                view.onBoardConnected();
                                                resetSyncState();
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4:
                                Logger.logInfo(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + securityEvent.resultCode + ", arg1" + securityEvent.data);
                                if (securityEvent.resultCode == SUCCESS_CODE) {
                                    // Data 0 accepts the board. Data 1 unbinds and disconnects it,
                                    // as for a new board. Any other value leaves the state
                                    // unchanged.
                                    if ((Integer) securityEvent.data == 0) {
                                        view.onBoardConnected();
                                        resetSyncState();
                                    } else if ((Integer) securityEvent.data == 1) {
                                        deviceManager.clearBoundDevice();
                                        if (deviceManager.isConnected()) {
                                            deviceManager.disconnect(false);
                                        }
                                        firstLoad = false;
                                        storageRequested = false;
                                        view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                                        notifyNoDeviceTips();
                                    } else {
                                        ((Integer) securityEvent.data).intValue();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Subscribed after the managers are cached, because the push handler reads deviceManager.
        subscribePushEvents();

        // Each end of a sync clears storageRequested and restarts polling. onSyncStarted leaves
        // the flag set and the timer stopped.
        deviceListener = new BleManager.SyncCallback() {
            @Override
            public void onSyncSucceeded() {
                storageRequested = false;
                view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                startSyncTimer(true);

                view.scrollToFirstCategory();
            }

            @Override
            public void onDialogDismissed() {
                startSyncTimer(true);
            }

            @Override
            public void onSyncFailed() {
                storageRequested = false;
                view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                startSyncTimer(true);
            }

            @Override
            public void onSyncStarted() {
            }
        };

        // onResumed installs this callback again and onUnbind clears it.
        deviceManager.setSyncCallback(deviceListener);
    }

    /**
     * A push of type 1 while the board is not in normal work mode starts a fresh storage request
     * at once. The timer stops and pendingStorageRefresh is cleared, so the reply takes the sync
     * path instead of only updating the red point. If a request is already out, nothing is sent.
     */
    private void subscribePushEvents() {
        RxManager.getInstance().<PushEvent>observeTag(PushEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PushEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull PushEvent pushEvent) throws Exception {
                        if (pushEvent.type == 1 && !deviceManager.isNormalWorkMode()) {
                            cancelSyncTimer();
                            tryRequestStorage();
                        }
                    }
                });

    }

    /**
     * Subscribes to note, intent, notebook, cloud result and id events. Database reloads run on
     * worker threads, and only their results reach the view on the main thread.
     */
    private void subscribeDataEvents() {
        RxBus.getInstance().observe(NoteEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<NoteEvent, NoteEvent>() {
                    @Override
                    public NoteEvent apply(NoteEvent noteEvent) throws Exception {
                        // Only events for flagged notes reload the flagged list. The reload runs
                        // on the io thread before the view is told on the main thread.
                        if (noteEvent.note != null && noteEvent.note.isImportant()) {
                            notes = loadImportantNotes();
                        }
                        return noteEvent;
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NoteEvent>() {
                    @Override
                    public void accept(NoteEvent noteEvent) throws Exception {
                        if (noteEvent.note == null) {
                            return;
                        }
                        if (noteEvent.note.isImportant()) {
                            view.updateStarredNotes();
                        }
                    }
                });

        // Refresh intents are handled on the main thread, because handleRefreshIntent touches the
        // view and scanning.
        RxBus.getInstance().observe(IntentHolder.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<IntentHolder>() {
                    @Override
                    public void accept(IntentHolder intentHolder) throws Exception {
                        handleRefreshIntent(intentHolder.getIntent());
                    }
                });

        // Any EmptyEvent reloads every notebook and selects the first one.
        RxManager.getInstance().<EmptyEvent>observeTag(EmptyEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EmptyEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull EmptyEvent emptyEvent) throws Exception {
                        loadCategories(0);
                    }
                });

        RxManager.getInstance().<TaskResult>observeTag(TaskResult.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TaskResult>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull TaskResult taskResult) throws Exception {
                        // Results are shown only after a user refresh has started a sync.
                        if (!cloudRefreshAllowed) {
                            return;
                        }
                        // resultCode 3 carries an Integer code. Codes -10001 and 1700 show no
                        // toast, 1500 shows one message, and any other code shows another; for
                        // example, code 42 shows cloud_storage_sync_content11. The progress is
                        // hidden in every case.
                        if (taskResult.resultCode == 3) {
                            int code = (Integer) taskResult.payload;
                            if (code != -10001) {
                                if (code == 1500) {
                                    if (view.isViewActive()) {
                                        view.showToast(R.string.cloud_storage_sync_content3, Toast.LENGTH_SHORT);
                                    }
                                } else if (code != 1700 && view.isViewActive()) {
                                    view.showToast(R.string.cloud_storage_sync_content11, Toast.LENGTH_SHORT);
                                }
                            }
                            view.showSyncProgress(false);
                        } else if (taskResult.resultCode == 2) {
                            // resultCode 2 shows its toast one second later and stops further
                            // results from being shown until the next onRefresh.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (view.isViewActive()) {
                                        view.showToast(R.string.cloud_storage_sync_content12, Toast.LENGTH_SHORT);
                                    }
                                }
                            }, 1000L);
                            cloudRefreshAllowed = false;
                            view.showSyncProgress(false);
                        }
                    }
                });

        // Each id reloads with scroll false. The reloaded list is not applied, but for each id the
        // notes are reloaded and the starred view refreshed. The loop runs on the single
        // scheduler, where each snapshot of categories is taken.
        RxBus.getInstance().observe(IdsEvent.class)
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .observeOn(io.reactivex.schedulers.Schedulers.single())
                .subscribe(new Consumer<IdsEvent>() {
                    @Override
                    public void accept(IdsEvent idsEvent) throws Exception {
                        long[] ids = idsEvent.getIds();
                        for (int i = 0; i < ids.length; i++) {
                            loadCategoryAndSelect(ids[i], false);
                        }
                    }
                });
    }

    /**
     * Entry point for the timer. It marks the request as a poll before sending, and removes the
     * mark when a request is already outstanding, so that request's reply keeps its own path.
     */
    private void requestStorageInfo() {
        pendingStorageRefresh = true;
        if (!tryRequestStorage()) {
            pendingStorageRefresh = false;
        }
    }

    /**
     * Shows the no-connection tip only when the board is neither connected nor connecting.
     */
    private void notifyNoDeviceTips() {
        if (!deviceManager.isConnected() && !deviceManager.isConnecting()) {
            view.showToast(R.string.notelist_device_no_connect_tips, Toast.LENGTH_SHORT);
        }
    }

    private void startCloudSyncIfIdle() {
        CloudManager.getInstance().startSyncIfIdle();
    }

    /**
     * Sends at most one storage request at a time. While one is outstanding it returns false
     * without sending anything.
     */
    private boolean tryRequestStorage() {
        if (storageRequested) {
            return false;
        }
        storageRequested = true;
        deviceManager.getDrawingManager().getDeviceStorageInfo();
        return true;
    }

    /**
     * The poll mark is cleared even when no timer is running, so a reply already on its way is
     * handled as a normal storage reply.
     */
    private void cancelSyncTimer() {
        pendingStorageRefresh = false;
        if (syncDisposable != null && !syncDisposable.isDisposed()) {
            syncDisposable.dispose();
        }
    }

    @Override
    public List<Note> getNotes() {
        return notes;
    }

    @Override
    public void toggleDeviceConnection() {
        // When the board is connected, this only re-enables the connect control. Otherwise the
        // icon is refreshed and the connection reset.
        if (BleManager.requireInstance().isConnected()) {
            view.setConnectEnabled(true);
        } else {
            view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
            BleManager.requireInstance().resetConnection();
        }
    }

    @Override
    protected void onUnbind() {
        // Releases the Bluetooth manager and drops the sync and ad listeners, so these managers no
        // longer call into this presenter.
        super.onUnbind();
        BleManager.requireInstance().release();
        BleManager.requireInstance().setSyncCallback(null);
        AdManager.getDefault(getContext()).setOnLoadingListener(null);
    }

    @Override
    public void onSyncClicked() {
        // A connected board is synced; otherwise the connect flow opens. Outside normal work mode
        // a storage request goes out at most once per 10 seconds: taps at 0 s and 4 s send once,
        // and a tap at 11 s sends again. lastSyncTime advances even when a request is already out.
        // In normal work mode the board is switched to file sync mode instead.
        if (deviceManager.isConnected()) {
            AnalyticsTracker.requireInstance().trackEvent("tap_data_transfer_open_rowrite");
            if (!deviceManager.isNormalWorkMode()) {
                if (System.currentTimeMillis() - lastSyncTime < 10 * 1000) {
                    return;
                }
                lastSyncTime = System.currentTimeMillis();
                tryRequestStorage();
            } else {
                deviceManager.getDrawingManager().switchToFilesSyncMode();
            }
        } else {
            AnalyticsTracker.requireInstance().trackEvent("tap_connect_open_rowrite");
            startConnect();
        }
    }

    @Override
    public void autoConnect() {
        // Scans for the bound board only when every guard passes: location permission, logged in,
        // not connected, reconnect enabled, no auto scan running, and a bound address present.
        if (!hasLocationPermission()) {
            return;
        }
        if (!LoginHelper.isLogin()) {
            return;
        }
        if (deviceManager.isConnected()) {
            return;
        }
        if (!deviceManager.isReconnectEnabled()) {
            return;
        }
        if (deviceManager.getDrawingManager().isAutoScanning()) {
            return;
        }
        if (TextUtils.isEmpty(deviceManager.getBoundDeviceAddress())) {
            return;
        }
        startScan(deviceManager.getBoundDeviceAddress());
    }

    @Override
    public int getNoteCount() {
        return ListUtils.sizeOf(notes);
    }

    @Override
    public void onRefresh() {
        Logger.debug(TAG, "onRefresh=========");
        // Starts a cloud sync by hand. An error turns result reporting off and shows a toast when
        // online or the network dialog when offline. Any other state turns reporting on for the
        // TaskResult subscriber.
        if (!LoginHelper.isLogin()) {
            view.showToast(R.string.server_user_info_acount_log_in_first, Toast.LENGTH_SHORT);
            return;
        }
        SyncState syncState = CloudManager.getInstance().startSync();
        if (syncState == SyncState.STATE_ERROR) {
            cloudRefreshAllowed = false;
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                view.showToast(R.string.cloud_storage_sync_content11, Toast.LENGTH_SHORT);
            } else {
                view.showNetworkDialog();
            }
        } else {
            cloudRefreshAllowed = true;
        }
    }

    @Override
    public Integer getCategoryCount() {
        return ListUtils.sizeOf(categories);
    }

    /**
     * Polls storage every five minutes while the board is connected. With immediate true the first
     * tick waits five minutes; with false it fires at once. Any earlier timer is cancelled first,
     * so only one runs. A tick that finds the board disconnected or in normal work mode cancels
     * the timer, and ticks while the view is inactive do nothing.
     */
    private void startSyncTimer(boolean immediate) {
        if (deviceManager.isConnected()) {
            cancelSyncTimer();
            syncDisposable = Observable.interval(immediate ? 5 : 0, 5, TimeUnit.MINUTES)
                    .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (view.isViewActive()) {
                                Logger.logInfo(TAG, "aLong = " + aLong);
                                if (deviceManager.isConnected() && !deviceManager.isNormalWorkMode()) {
                                    requestStorageInfo();
                                } else {
                                    cancelSyncTimer();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Scans by MAC address when Bluetooth is on. Otherwise it asks to enable Bluetooth, and the
     * adapter's STATE_ON event then restarts the scan. It does nothing before drawingManager is
     * set, and failures are only logged.
     */
    private void startScan(String deviceAddress) {
        if (drawingManager != null) {
            try {
                if (drawingManager.isBluetoothEnable()) {
                    drawingManager.startAutoScanRyDrawingDeviceByMac(deviceAddress, Integer.MAX_VALUE);
                } else {
                    BleManager.enableBluetooth();
                }
            } catch (Exception e) {
                Logger.error("doScan", e.getMessage());
            }
        }
    }

    @Override
    public void subscribeAll() {
        // Device events come first, because they set the managers that the rest of the presenter
        // uses.
        subscribeDeviceEvents();
        subscribeDataEvents();
    }

    @Override
    public void stopScanIfNeeded() {
        // Stops only an auto scan; other scans are left running.
        if (deviceManager.getDrawingManager().isAutoScanning()) {
            deviceManager.stopScanIfRunning();
        }
    }

    @Override
    public void registerCloudListener() {
        // Registration is tied to the view's fragment and happens only when logged in.
        // unregisterCloudListener applies the same check, so both calls should see the same login
        // state to stay paired.
        if (LoginHelper.isLogin()) {
            CloudManager.getInstance().registerSyncCallback(view.getFragment(), cloudListener);
        }
    }

    @Override
    public void unregisterCloudListener() {
        if (LoginHelper.isLogin()) {
            CloudManager.getInstance().unregisterSyncCallback(view.getFragment(), cloudListener);
        }
    }

    @Override
    public void onSyncCancelled() {
        // The user declined the sync, so the flag is released and a later tap or poll can request
        // storage again.
        storageRequested = false;
        MobclickAgent.onEvent(getContext(), "tap_not_sync");
    }

    public void onSearchClick() {
        AnalyticsTracker.requireInstance().trackSearchEntry();
        view.openSearch();
    }

    @Override
    public void onNotebookManageClicked() {
        AnalyticsTracker.requireInstance().trackNotebookManage();
        view.openAllCategories();
    }

    @Override
    public void onCategoryOptionClicked(int position) {
        AnalyticsTracker.requireInstance().trackCreateNotebook();
        // position is looked up in the full categories list.
        view.openCategoryInfo(categories.get(position), position);
    }

    @Override
    public void onAddNotebookClicked() {
        view.openCreateCategory(-1);
    }

    @Override
    public void onResumed() {
        // Shown again: the board's sync results come to this page (the main screen's other notes
        // page takes them while it is shown).
        deviceManager.setSyncCallback(deviceListener);
        // Index 0 is selected after the reload.
        loadCategories(0);
        startCloudSyncIfIdle();
        UpdateManager.getInstance().checkUpdate();
        registerCloudListener();
    }

    /**
     * Adds a stored default notebook to an empty list, so the list must be mutable.
     * fixCategoryTypes then finds exactly one default.
     */
    private void ensureDefaultCategory(List<Category> categories) {
        if (ListUtils.isListEmpty(categories)) {
            categories.add(createDefaultCategory());
        }
    }

    /**
     * Keeps the default count at one. With none, a default is added. With more than one, every
     * default after the first is set to type 3 and saved; for example, defCount 3 updates the
     * second and third default.
     */
    private void fixCategoryTypes(List<Category> categories) {
        // An empty list is returned unchanged.
        if (ListUtils.isListEmpty(categories)) {
            return;
        }

        List<Category> defaults = CategoryUtils.getDefaultCategories(categories);
        int defCount = ListUtils.sizeOf(defaults);
        if (defCount == 0) {
            categories.add(createDefaultCategory());
        } else if (defCount > 1) {
            for (int i = 1; i < defCount; i++) {
                Category category = defaults.get(i);
                category.setCategoryType(Category.TYPE_NONE);
                CategoryDBHelper.updateCategory(category);
            }
        }
    }

    /**
     * Opens the sync dialog with the board's used size and page count. When LoginHelper reports no
     * login but still returns a non-empty uid, the board is disconnected and the request flag
     * released instead.
     */
    private void syncWithDevice(int totalSize, int totalPages) {
        if (!LoginHelper.isLogin() && !TextUtils.isEmpty(LoginHelper.getUid())) {
            if (deviceManager.isConnected()) {
                deviceManager.getDrawingManager().disconnectDevice();
            }
            storageRequested = false;
            return;
        }

        view.showSyncDialog(totalSize, totalPages);
    }

    @Override
    public void setSyncPolling(boolean enabled) {
        // Enabling starts polling with a first tick at once; disabling stops it.
        if (enabled) {
            startSyncTimer(false);
        } else {
            cancelSyncTimer();
        }
    }

    @Override
    public void loadCoverBitmap(final int order) {
        // Shows the cached favorites at once, then draws the cover from a copy of the full list on
        // an io thread. Errors go to an empty consumer, so on failure the cover simply stays as it
        // was.
        view.setCategories(categoryCache, order);

        final List<Category> copy = ListUtils.copyList(categories);
        Observable.create(new ObservableOnSubscribe<Bitmap>() {

            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) {
                Bitmap coverBitmap = BitmapUtils.createCategoryCover(copy);
                emitter.onNext(coverBitmap);
                emitter.onComplete();
            }
        })
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {

                    @Override
                    public void accept(Bitmap coverBitmap) throws Exception {
                        view.setCoverBitmap(coverBitmap);
                    }
                }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    @Override
    public int getViewType() {
        return 0;
    }

    /**
     * Reloads one notebook into a sorted snapshot of the current list. The snapshot is applied to
     * the presenter only when scroll is true. Whether or not it is applied, updateStarredNotes runs
     * on completion.
     */
    private void loadCategoryAndSelect(final long categoryId, boolean scroll) {
        // The snapshot is copied on the calling thread before the work moves to the single
        // scheduler.
        final CategoryPage value = new CategoryPage(categories);
        Observable.create(new ObservableOnSubscribe<CategoryPage>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryPage> emitter) {
                // Flagged notes are reloaded before the lookup, so even a missing notebook
                // refreshes the notes.
                notes = loadImportantNotes();
                Category category = CategoryDBHelper.getCategoryById(categoryId);
                // A notebook no longer in the database emits nothing, and only the completion
                // action runs.
                if (category == null) {
                    emitter.onComplete();
                    return;
                }
                value.favorites = new ArrayList<>(5);
                // The loop collects the leading run of favorites and stops at the first entry that
                // is not a favorite. The reloaded notebook is swapped in only inside that run or
                // at the entry that ends it.
                CategoryUtils.sortCategories(value.categories, false);
                for (int i = 0; i < ListUtils.sizeOf(value.categories); i++) {
                    if (categoryId == value.categories.get(i).getId()) {
                        value.categories.set(i, category);
                    }
                    if (!value.categories.get(i).isFavorite()) {
                        break;
                    }
                    value.favorites.add(value.categories.get(i));
                }
                // indexOf returns -1 when the reloaded notebook is not among the favorites. For
                // example, if it is no longer a favorite, the loop swaps it in and then breaks on
                // it.
                int selectedIndex = value.favorites.indexOf(category);
                value.coverBitmap = BitmapUtils.createCategoryCover(value.categories);
                value.selectedIndex = selectedIndex;
                emitter.onNext(value);
                emitter.onComplete();
            }
        })
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.schedulers.Schedulers.single())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(scroll ? new Consumer<CategoryPage>() {
                    @Override
                    public void accept(CategoryPage categoryPage) throws Exception {
                        categoryPage.applyToPresenter();
                        view.setCategories(categoryPage.favorites, categoryPage.selectedIndex);
                        view.setCoverBitmap(categoryPage.coverBitmap);
                    }
                } : io.reactivex.internal.functions.Functions.emptyConsumer(),
                        io.reactivex.internal.functions.Functions.ON_ERROR_MISSING, new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                view.updateStarredNotes();
                            }
                        });
    }

    private void loadCategory(long id) {
        // Reloads one notebook and applies the result together with its selection.
        loadCategoryAndSelect(id, true);
    }

    @Override
    public void onCategoryDeleted(Category category) {

    }

    @Override
    public void syncNow(int totalSize, int totalPages) {
        // Syncs without the confirmation dialog and records the tap.
        deviceManager.syncPagesWithDialog(totalSize, totalPages);
        MobclickAgent.onEvent(getContext(), "tap_sync_immediately");
    }

    @Override
    public boolean onDeviceStateChanged(ResultRecord result) {
        // Returns false only when the view is inactive; every other call returns true, whether or
        // not a state was handled. Only results with status 0 are acted on.
        if (!view.isViewActive()) {
            return false;
        }

        if (result.status == 0) {
            int state = result.newState;
            switch (state) {
                // drawing service disconnected
                case 0:
                    Logger.logInfo(TAG, "STATE_DISCONNECTED: Drawing service disconnected!");
                    // On disconnect, polling stops, the connection resets, and the request flag is
                    // released so the next connection can ask for storage. Then a reconnect scan
                    // is tried.
                    cancelSyncTimer();
                    deviceManager.resetConnection();
                    view.onConnectFinished(false);
                    view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                    storageRequested = false;
                    if (view.isViewActive()) {
                        autoConnect();
                        view.setAutoConnecting(false);
                    }
                    break;
                // drawing service connected
                case 2:
                    // On connect, a board with a security connection gets a security state request
                    // 10 ms later, and resetSyncState runs only after the check passes. Other
                    // boards start the sync round at once.
                    deviceManager.stopScanIfRunning();
                    if (drawingManager.doesSupportSecurityConnection()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logInfo(TAG, "doesSupportSecurityConnection: requestSecurityState");
                                drawingManager.requestSecurityState();
                            }
                        }, 10);
                    } else {
                        Logger.logInfo(TAG, "STATE_CONNECTED: Drawing service connected!");
                        resetSyncState();
                    }

                    break;
                default:

                    break;
            }
        }

        return true;
    }

    @Override
    public void loadCategories(final int selectedIndex) {
        // Full reload on an io thread. It reads all notebooks, makes sure one default exists,
        // picks the favorites, draws the cover and reloads flagged notes, then applies everything
        // on the main thread and selects selectedIndex.
        Observable.create(new ObservableOnSubscribe<CategoryPage>() {
            @Override
            public void subscribe(ObservableEmitter<CategoryPage> emitter) throws Exception {
                CategoryPage value = new CategoryPage();
                value.categories = CategoryDBHelper.getAll();
                // The order matters: a default must be added before fixCategoryTypes counts the
                // defaults.
                ensureDefaultCategory(value.categories);
                fixCategoryTypes(value.categories);
                value.favorites = CategoryUtils.getFavoriteCategories(value.categories);
                value.coverBitmap = BitmapUtils.createCategoryCover(value.categories);
                notes = loadImportantNotes();

                emitter.onNext(value);
                emitter.onComplete();
            }
        })
                .compose(bindUntilEvent(LifecycleEvent.CLEAR))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CategoryPage>() {

                    @Override
                    public void accept(CategoryPage categoryPage) throws Exception {
                        categoryPage.applyToPresenter();
                        view.setCoverBitmap(categoryPage.coverBitmap);
                        view.setCategories(categoryPage.favorites, selectedIndex);
                    }
                });
    }

    private List<Note> loadImportantNotes() {
        return NoteDbHelper.getFlaggedNotes();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first three codes reload everything on RESULT_OK, selecting the index from the k_s_i
        // extra, or 0 when it is absent.
        switch (requestCode) {
            case REQUEST_CATEGORY_RESULT:
            case REQUEST_NOTE_RESULT:
            case REQUEST_CATEGORY_DELETE:
                if (resultCode == Activity.RESULT_OK) {
                    loadCategories(data.getIntExtra("k_s_i", 0));
                }
                break;
            case REQUEST_CATEGORY_EDIT:
                // An edit result reloads all notebooks when the notebook was deleted. Otherwise it
                // reloads just that one by KEY_CATEGORY_ID, which defaults to -1.
                if (resultCode == NoteGalleryActivity.RESULT_CATEGORY_UPDATED || resultCode == SalonActivity.RESULT_NOTE_CHANGED) {
                    if (data.getBooleanExtra("KEY_CATEGORY_DELETED", false)) {
                        loadCategories(data.getIntExtra("k_s_i", 0));
                    } else {
                        loadCategory(data.getLongExtra("KEY_CATEGORY_ID", -1L));
                    }
                }

                // Only the notebook-updated result is tracked.
                if (resultCode == NoteGalleryActivity.RESULT_CATEGORY_UPDATED) {
                    AnalyticsTracker.requireInstance().trackReturnNotebook();
                }
                break;
        }
    }

    private void handleRefreshIntent(Intent args) {
        // With NOTE_SYNC_EXTRA, a scan for the bound board starts only when the board is not
        // connected, no scan is running and a bound address exists. Otherwise a running scan is
        // stopped, and if one was stopped the delayed tip is scheduled. firstLoad is set so that
        // the next storage reply opens the dialog. The cloud listener is registered in both cases.
        if (args.getBooleanExtra(NOTE_SYNC_EXTRA, false)) {
            if (!BleManager.requireInstance().isConnected() && !BleManager.requireInstance().getDrawingManager().isLeScanning() && !TextUtils.isEmpty(deviceManager.getBoundDeviceAddress())) {
                startScan(deviceManager.getBoundDeviceAddress());
            }
        } else {
            if (BleManager.requireInstance().stopScanIfRunning()) {
                scheduleNoConnectTip();
            }
            firstLoad = true;

            if (args.getBooleanExtra(NOTE_SYNC_DEVICE_EXTRA, false)) {
                view.showLoginDialog();
            } else {
                view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
            }
        }
        registerCloudListener();
    }

    @Override
    public void reload() {
        loadCategories(0);
    }

    @Override
    public void onConnectStart() {
        view.showConnecting();
    }

    /**
     * Cloud sync progress is shown from start to finish.
     */
    @Override
    public void onSyncStarted(int synMode) {
        view.showSyncProgress(true);
    }

    @Override
    public void onSyncFinished() {
        view.showSyncProgress(false);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public boolean onSecurityEvent(DeviceEvent securityEvent) {
        // Handles the same event types as the DeviceEvent subscriber, called directly. It returns
        // false only when the view is inactive.
        if (!view.isViewActive()) {
            return false;
        }
        switch (securityEvent.getType()) {
            case 0:
                Logger.logInfo(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + securityEvent.resultCode + ", arg1" + securityEvent.data);
                if (securityEvent.resultCode == SUCCESS_CODE) {
                    if ((Integer) securityEvent.data == 0) {
                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                    } else if ((Integer) securityEvent.data == 0xFF) {
                        BleDevice bleDevice = deviceManager.getConnectedDevice();
                        if (bleDevice != null) {
                            if (bleDevice.isNewDevice()) {
                                deviceManager.clearBoundDevice();
                                if (deviceManager.isConnected()) {
                                    deviceManager.disconnect(false);
                                }
                                firstLoad = false;
                                storageRequested = false;
                                view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                                notifyNoDeviceTips();
                            } else {
                                view.onBoardConnected();
                                resetSyncState();
                            }
                        }
                    }
                }
                break;
            case 4:
                Logger.logInfo(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + securityEvent.resultCode + ", arg1" + securityEvent.data);
                if (securityEvent.resultCode == SUCCESS_CODE) {
                    // Data 0 accepts the board and starts the sync round; data 1 unbinds and
                    // disconnects it.
                    if ((Integer) securityEvent.data == 0) {
                        view.onBoardConnected();
                        resetSyncState();
                    } else if ((Integer) securityEvent.data == 1) {
                        deviceManager.clearBoundDevice();
                        if (deviceManager.isConnected()) {
                            deviceManager.disconnect(false);
                        }
                        firstLoad = false;
                        storageRequested = false;
                        view.updateConnectIcon(deviceManager.isConnected() || BleManager.requireInstance().isConnecting());
                        notifyNoDeviceTips();
                    } else {
                        ((Integer) securityEvent.data).intValue();
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void openCategoryInfo(Category category, int index) {
        view.openCategoryInfo(category, index);
    }

    @Override
    public void onCategoryClicked(Long categoryId) {
        AnalyticsTracker.requireInstance().trackTapNotebook();
        view.openNoteGallery(categoryId.longValue());
    }

    private void scheduleNoConnectTip() {
        // Posts the check message 1500 ms ahead, and the handler then decides whether to show the
        // tip.
        handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 1500);
    }
}
