/*
 * Bridges the drawing library's RyDrawingManager to the app as a single shared instance. Its
 * connection, scan, business, push and security callbacks become records posted on RxBus or
 * RxManager, and the bound-device address is kept in preferences. A page sync starts in startSync,
 * which stores the page count, byte total and listener and then requests page 0. Each
 * onGetPageDataResponse saves a note and requests the next page, while progressListener adds up
 * bytes across pages. syncPagesWithDialog supplies a listener that drives a progress dialog and
 * the SyncCallback. On a disconnect, handleConnectionEvent cancels the sync and resets the state;
 * the alert timestamps are shared with PushEventHandler, which uses them to throttle its toasts.
 */
package com.calnefen.rydrawing.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.drawinglib.interfaces.IConnectionManager;
import com.calnefen.drawinglib.interfaces.IDrawingBusinessListener;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.drawinglib.interfaces.IDrawingServiceConnectionListener;
import com.calnefen.drawinglib.interfaces.IScanListener;
import com.calnefen.drawinglib.interfaces.ISecurityConnListener;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.model2.BleStateEvent;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.ExtraInfo;
import com.calnefen.rydrawing.model2.InfoRecord;
import com.calnefen.rydrawing.model2.ModeRecord;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.model2.StrokeStyle;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.model.NoteManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog.NormalDialogBuilder;
import com.calnefen.rydrawing.widget.dialog.CustomDialog.ProgressDialog2;

/**
 * Responsible for managing writing board connection
 */

public class BleManager {

    public static final String LOG_TAG = "BleManager";

    public static final int MAX_PAGES = 18;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the same value PushEventHandler compares against as a literal
     * when throttling alert toasts.
     */
    private static final long ALERT_INTERVAL_MS = 30 * 60 * 1000L; // half hour

    /**
     * Volatile so that the double-checked locking in getInstance(Context) hands other threads a
     * fully built instance.
     */
    private static volatile BleManager instance;

    /**
     * Created by showSyncProgressDialog; null whenever no current activity was available, and
     * every dialog update checks for that.
     */
    private ProgressDialog2 progressDialog;
    private RyDrawingManager drawingManager;
    private Context appContext;

    /**
     * Time in epoch milliseconds at which each alert toast was last shown. PushEventHandler reads
     * and writes these, and the value 0 lets the next alert show at once.
     */
    long lowPowerAlertTime;
    long storageLowAlertTime;
    long storageFullAlertTime;

    /**
     * Sync counters: totalPages above 0 marks a running sync (see isSyncing), totalSize is the
     * byte total given to the listener, and transferredBytes adds up fully received pages;
     * resetSyncCounters puts all four back to 0.
     */
    int totalPages;
    int pendingPages;
    int totalSize;
    int transferredBytes;

    /**
     * Only the two-argument callback does work: it turns per-page chunk sizes into one running
     * total across the whole sync for the listener.
     */
    IConnectionManager.OnProgressChangeListener progressListener = new IConnectionManager.OnProgressChangeListener() {

        @Override
        public void canceled() {
        }

        @Override
        public void onProgressChange(int percent) {
        }

        @Override
        public void onProgressChange(int receivedSize, int pageTotalSize) {
            // Read once into a local, so the null check and both calls use the same listener even
            // if the field is cleared meanwhile.
            SyncListener syncListener = BleManager.this.syncListener;
            if (syncListener != null) {
                syncListener.onProgress(transferredBytes + receivedSize, totalSize);
                // The listener is given the total before a finished page is added in. Example with
                // pages of 100 and 200 bytes: the end of page 0 reports 100 and then sets
                // transferredBytes to 100, and 50 bytes into page 1 reports 150 of totalSize.
                if (receivedSize == pageTotalSize) {
                    transferredBytes += pageTotalSize;
                    Logger.debug(LOG_TAG, "onProgressChange: totalLength = " + pageTotalSize);
                }
            }
        }
    };
    /**
     * UI hooks used by the dialog-driven sync and by cancelSync; null means none of them fire.
     */
    private SyncCallback syncCallback;

    /**
     * onSyncStarted fires after the dialog opens, onSyncSucceeded 300 ms after the last page,
     * onSyncFailed on a failed page that is not the last, and onDialogDismissed from cancelSync.
     */
    public interface SyncCallback {

        void onSyncSucceeded();

        void onSyncStarted();

        void onDialogDismissed();

        void onSyncFailed();
    }

    /**
     * Set on STATE_CONNECTED and cleared on STATE_DISCONNECTED, it decides whether the disconnect
     * toast appears. For security-capable boards, disconnect() overwrites it first.
     */
    private boolean wasConnected;

    /**
     * The context argument is not read; the application context comes from AppHolder. The library
     * manager is initialised before any listener is registered on it.
     */
    private BleManager(Context context) {
        appContext = AppHolder.getAppContext();
        drawingManager = RyDrawingManager.getInstance();
        drawingManager.init(appContext);
        // Set writing-board connection status change listener.
        drawingManager.setRyDrawingServiceConnectionListener(new IDrawingServiceConnectionListener() {

            // Posts a connection error event.
            private void reportConnectResult(int errorCode) {
                // Every connect failure posts a ResultRecord of type 1 with the error code in
                // resultCode. Timeouts and lookup failures use -1.
                ResultRecord record = new ResultRecord(1);
                record.resultCode = errorCode;
                RxBus.getInstance().post(record);
                // Alert timestamps are zeroed after every connect failure, so the first alert of a
                // later session is not held back.
                resetAlertTimes();
            }

            @Override
            public void onConnectDeviceByNameTimeout(String macAddress) {
                Logger.error(LOG_TAG, "onConnectDeviceByNameTimeout :" + macAddress);
                reportConnectResult(-1);
            }


            @Override
            public void onDrawingServiceConnectError(int errorCode) {
                Logger.error(LOG_TAG, "onDrawingServiceConnectError: errorCode = " + errorCode);
                reportConnectResult(errorCode);
            }

            @Override
            public void onDrawingServiceNotFoundError() {
                Logger.error(LOG_TAG, "onDrawingServiceNotFoundError :");
                reportConnectResult(-1);
            }

            @Override
            public void onDrawingServiceStateChange(int oldState, int newState) {
                // handleConnectionEvent compares the new connection state against
                // BluetoothProfile constants. The record is posted to RxBus and
                // then handled here with status 0.
                ResultRecord record = new ResultRecord();
                record.status = 0;
                record.newState = newState;
                record.oldState = oldState;
                RxBus.getInstance().post(record);
                // The same record is posted and then handled here at once, and every state change
                // also zeroes the alert timestamps.
                handleConnectionEvent(record);
                resetAlertTimes();
            }

            @Override
            public void onNoDeviceFoundByMacError(String MacAddress) {
                Logger.error(LOG_TAG, "onNoDeviceFoundByMacError :");
                reportConnectResult(-1);
            }
        });
        drawingManager.setLeScanListener(new IScanListener() {

            @Override
            public void onBluetoothStateChange(int oldState, int newState) {
                // Scan events are numbered by kind: 1 start, 2 end, 3 device found, 4 adapter
                // state change. For kind 4, state holds the new state and data the old one.
                BleStateEvent event = new BleStateEvent(4);
                event.state = newState;
                event.data = oldState;
                RxManager.getInstance().post(event);
            }

            @Override
            public void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                // Devices whose name is null or empty are dropped and never posted.
                if (TextUtils.isEmpty(bluetoothDevice.getName())) {
                    return;
                }

                BleStateEvent event = new BleStateEvent(3);
                event.device = bluetoothDevice;
                event.data = rssi;
                event.extra = scanRecord;
                RxManager.getInstance().post(event);
            }

            @Override
            public void onLeScanEnd() {
                BleStateEvent event = new BleStateEvent(2);
                RxManager.getInstance().post(event);
            }

            @Override
            public void onLeScanStart() {
                BleStateEvent event = new BleStateEvent(1);
                RxManager.getInstance().post(event);
            }
        });
        drawingManager.setDrawingBusinessListener(new IDrawingBusinessListener() {

            @Override
            public void onCancelSyncFileResponse(int result, int pageIndex) {

            }

            @Override
            public void onChangeToSleepModeResponse(int result) {

            }

            @Override
            public void onClearCurrentPageDataResponse(int result, int pageIndex) {

            }

            @Override
            public void onCreateNewPageResponse(int result, int pageIndex) {

            }

            @Override
            public void onDrawingWorkModeChange(int result, int modeID) {
                // The cached work mode is read by isNormalWorkMode, which treats only 0 as normal;
                // resetSyncState puts it back to 1.
                workMode = modeID;
                Logger.debug(LOG_TAG, "onDrawingWorkModeChange = " + modeID);

            }

            @Override
            public void onFormatFlashResponse(int result) {

            }

            @Override
            public void onGetBatteryInfoResponse(int result, int percentage, int isCharging) {
                // Only isCharging == 1 counts as charging.
                ExtraInfo info = new ExtraInfo();
                info.resultCode = result;
                info.batteryLevel = percentage;
                info.charging = isCharging == 1;
                RxManager.getInstance().post(info);
            }

            @Override
            public void onGetDataTransTypeResponse(int result, int transType) {

            }

            @Override
            public void onGetDeviceNameResponse(int result, String name) {

            }

            @Override
            public void onGetDeviceVersionResponse(int result, String name, String firmwareVersion, int hardwareModel, int firmwareCode) {
                InfoRecord info = new InfoRecord();
                info.resultCode = result;
                // Keeps at most the first 13 characters; a null or shorter name passes through
                // unchanged. Example: a 20-character name keeps its first 13.
                info.deviceName = name != null && name.length() > 13 ? name.substring(0, 13) : name;
                info.firmwareVersion = firmwareVersion;
                info.hardwareModel = hardwareModel;
                info.firmwareCode = firmwareCode;
                RxManager.getInstance().post(info);
            }

            @Override
            public void onGetDeviceWorkingModeResponse(int result, int modeID) {
                workMode = modeID;
                Logger.debug(LOG_TAG, "onGetDeviceWorkingModeResponse = " + modeID);
            }

            /**
             * Called once for each page requested through syncPageData.
             */
            @Override
            public void onGetPageDataResponse(int result, byte[] pageData, int pageIndex, int size) {
                if (AppConfig.isDebugMode()) {
                    Logger.error("onGetPageDataResponse", "pageIndex = " + pageIndex);
                }

                // Pages are fetched strictly one at a time: each response requests pageIndex + 1
                // until pageIndex reaches totalPages - 1. With no listener, as after a disconnect,
                // the chain stops here and no further page is requested.
                SyncListener syncListener = BleManager.this.syncListener;
                if (syncListener == null) {
                    return;
                }

                // The listener is told about each page before its result is checked, so the
                // dialog's page counter advances on failed pages as well.
                syncListener.onPageSynced(pageIndex, totalPages);
                // Result 0 means the page arrived. Its note is saved before the next page is
                // requested.
                if (result == 0) {
                    boolean isPageImportant = drawingManager.isPageImportant(pageIndex);
                    Logger.logInfo(LOG_TAG, "index = " + pageIndex + ", important = " + isPageImportant);
                    if (pageIndex < totalPages - 1) {
                        // The note is built from the raw page bytes together with the board's
                        // importance flag for that index.
                        NoteManager.getInstance().createNote(pageData, isPageImportant);
                        drawingManager.syncPageData(pageIndex + 1, progressListener);
                    } else {
                        // sync complete
                        NoteManager.getInstance().createNote(pageData, isPageImportant);
                        // Counters are reset before removeAllPage and onSyncComplete, so isSyncing
                        // already returns false when the listener runs.
                        resetSyncCounters();

                        // In debug builds the board's pages are cleared only when AppConfig
                        // reports data agreed; in other builds they are always cleared after the
                        // last page.
                        if (AppConfig.isDebugMode()) {
                            if (AppConfig.isDataAgreed()) {
                                drawingManager.removeAllPage();
                            }
                        } else {
                            drawingManager.removeAllPage();
                        }

                        syncListener.onSyncComplete();
                    }
                } else {
                    // page failed
                    if (pageIndex < totalPages - 1) {
                        syncListener.onPageError(pageIndex, totalPages, totalSize);
                        drawingManager.syncPageData(pageIndex + 1, progressListener);
                    } else {
                        // sync complete
                        syncListener.onSyncComplete();
                        resetSyncCounters();

                        if (AppConfig.isDebugMode()) {
                            if (AppConfig.isDataAgreed()) {
                                drawingManager.removeAllPage();
                            }
                        } else {
                            drawingManager.removeAllPage();
                        }
                    }
                }
            }

            @Override
            public void onGetPageSizeResponse(int result, int size, int pageIndex) {

            }

            @Override
            public void onGetStorageInfoResponse(int result, int storageSize, int usedSize, int pageCount) {
                // Storage figures are carried to subscribers on a StrokeStyle record.
                StrokeStyle strokeStyle = new StrokeStyle();
                strokeStyle.resultCode = result;
                strokeStyle.storageSize = storageSize;
                strokeStyle.usedSize = usedSize;
                strokeStyle.pageCount = pageCount;
                RxManager.getInstance().post(strokeStyle);
            }

            @Override
            public void onRemoveAllPageResponse(int result) {
                // Posted with mode 1 whatever the result; the result code travels with it.
                ModeRecord modeRecord = new ModeRecord();
                modeRecord.resultCode = result;
                modeRecord.mode = 1;
                RxManager.getInstance().post(modeRecord);
            }

            @Override
            public void onRemovePageResponse(int result, int pageIndex) {

            }


            @Override
            public void onSetDeviceNameResponse(int result, String devName) {

            }

            @Override
            public void onSwitchDFUModeResponse(int result) {

            }
        });
        // The handler keeps a reference to this manager so that it can read and update the alert
        // timestamps.
        drawingManager.setPushEventListener(new PushEventHandler(this));
        drawingManager.setSecurityConnListener(new ISecurityConnListener() {

            @Override
            public void onAcknowledgeModifyPwdResponse(int result, int authResult) {
                // Each security response posts a DeviceEvent whose type number identifies the
                // request, with the result code in resultCode and the board's auth value in data.
                DeviceEvent event = new DeviceEvent(10);
                event.resultCode = result;
                event.data = authResult;
                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestBindDeviceResponse(int result, int authResult) {
                DeviceEvent event = new DeviceEvent(1);
                event.resultCode = result;

                // The connection mode becomes 0 on success (result 10000 and authResult 0) and 2
                // otherwise. The device address is saved whatever the outcome.
                BleDevice device = BleManager.requireInstance().getConnectedDevice();
                if (device != null) {
                    int mode = (result == 10000 && authResult == 0) ? BleDevice.CONN_MODE_MASTER : BleDevice.CONN_MODE_PUBLIC;
                    setDeviceConnMode(device, mode);

                    saveBoundDevice(device.getAddress());
                }

                event.data = authResult;
                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestBindPwdResponse(int result, int authResult) {
                DeviceEvent event = new DeviceEvent(3);
                event.resultCode = result;
                event.data = authResult;
                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestBindUidResponse(int result, int authResult) {
                DeviceEvent event = new DeviceEvent(2);
                event.resultCode = result;
                event.data = authResult;

                BleDevice device = BleManager.requireInstance().getConnectedDevice();
                boolean bindSuccess = result == 10000 && authResult == 0;

                // Only a successful UID bind keeps the address. Any other outcome stores an empty
                // address, which clears the bound device.
                if (device != null) {
                    setDeviceConnMode(device, bindSuccess ? BleDevice.CONN_MODE_MASTER : BleDevice.CONN_MODE_PUBLIC);
                    saveBoundDevice(bindSuccess ? device.getAddress() : "");
                }
                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestModifyPwdResponse(int result, int authResult) {
                DeviceEvent event = new DeviceEvent(9);
                event.resultCode = result;
                event.data = authResult;
                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestSecurityStateResponse(int result, int state) {
                DeviceEvent event = new DeviceEvent(0);
                event.resultCode = result;
                event.data = state;

                BleDevice device = BleManager.requireInstance().getConnectedDevice();
                if (device != null) {
                    // The mode is set to 2 only for result 10000 with state 255 and is left
                    // unchanged otherwise. The address is saved in every case.
                    if (result == 10000 && state == 255) {
                        setDeviceConnMode(device, BleDevice.CONN_MODE_PUBLIC);
                    }
                    saveBoundDevice(device.getAddress());
                }

                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestSetNicknameResponse(int result, int authResult) {
                DeviceEvent event = new DeviceEvent(7);
                event.resultCode = result;
                event.data = authResult;
                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestTimeoutDisconnectResponse(int result, int authResult) {
                DeviceEvent event = new DeviceEvent(8);
                event.resultCode = result;
                event.data = authResult;
                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestUnbindDeviceResponse(int result, int authResult) {
                DeviceEvent event = new DeviceEvent(6);
                event.resultCode = result;
                event.data = authResult;
                // Unbinding reverses the bind mapping: success sets public mode and failure sets
                // master mode. The saved address is left untouched.
                boolean success = (result == 10000 && authResult == 0);

                BleDevice device = BleManager.requireInstance().getConnectedDevice();
                if (device != null) {
                    int mode = success ? BleDevice.CONN_MODE_PUBLIC : BleDevice.CONN_MODE_MASTER;
                    setDeviceConnMode(device, mode);
                }
                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestVerifyPwdResponse(int result, int authResult) {
                Logger.logInfo(LOG_TAG, "onRequestVerifyPwdResponse " + result + ", " + authResult);
                DeviceEvent event = new DeviceEvent(5);
                event.resultCode = result;
                event.data = authResult;
                BleDevice device = BleManager.requireInstance().getConnectedDevice();
                if (device != null) {
                    // Password verification sets guest mode on success and disconnected mode
                    // otherwise; no address is saved.
                    int mode = (result == 10000 && authResult == 0) ? BleDevice.CONN_MODE_GUEST : BleDevice.CONN_MODE_DISCONN;
                    setDeviceConnMode(device, mode);
                }
                RxManager.getInstance().post(event);
            }

            @Override
            public void onRequestVerifyUidResponse(int result, int authResult) {
                DeviceEvent event = new DeviceEvent(4);
                event.resultCode = result;
                event.data = authResult;

                BleDevice device = BleManager.requireInstance().getConnectedDevice();
                // Like a UID bind, a passed UID check sets master mode and saves the address,
                // while a failed one sets disconnected mode and clears the address.
                boolean verifyPass = (result == 10000 && authResult == 0);
                if (device != null) {
                    setDeviceConnMode(device, verifyPass ? BleDevice.CONN_MODE_MASTER : BleDevice.CONN_MODE_DISCONN);
                    saveBoundDevice(verifyPass ? device.getAddress() : "");
                }

                RxManager.getInstance().post(event);
            }
        });
    }

    /**
     * When the owner activity is missing, finishing or destroyed, nothing happens and
     * progressDialog keeps its reference.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            Activity activity = progressDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Returns the BleManager instance.
     *
     * @throws RuntimeException if {@link #getInstance(Context)} hasn't been called yet.
     */
    public static BleManager requireInstance() {
        if (instance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return instance;
    }

    /**
     * Returns false when the device has no Bluetooth adapter; otherwise it returns whatever
     * BluetoothAdapter.enable returns.
     */
    public static boolean enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.enable();
    }

    /**
     * Status 0 carries a connection state change, and status 1 resets the sync state without any
     * toast; both paths clear the DFU update info.
     */
    private void handleConnectionEvent(ResultRecord record) {
        switch (record.status) {
            case 0:
                switch (record.newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Logger.logInfo(LOG_TAG, "STATE_CONNECTED: ");
                        wasConnected = true;

                        // Boards that support security connection get no toast here;
                        // onDeviceVerified shows it for them later.
                        if (!getDrawingManager().doesSupportSecurityConnection()) {
                            showConnectedToast(AppHolder.getAppContext());
                        }

                        DfuUpdateManager.getInstance().setUpdateInfo(null);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Logger.logInfo(LOG_TAG, "STATE_DISCONNECTED: " + wasConnected);

                        // The disconnect toast appears only after a connection was seen, so a
                        // failed attempt ends silently.
                        if (wasConnected) {
                            ToastUtils.makeToast(AppHolder.getAppContext(),
                                    R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT).show();
                        }
                        wasConnected = false;

                        DfuUpdateManager.getInstance().setUpdateInfo(null);

                        // Check if data syncing, call cancelSync() to dismiss progress dialog.
                        cancelSync();
                        // Counters are reset and the listener cleared whether or not cancelSync
                        // found a dialog, so any late page response stops the chain.
                        resetSyncState();
                        break;
                    default:
                }
                break;
            case 1:
                Logger.logInfo(LOG_TAG, "TYPE_ERROR: ");
                DfuUpdateManager.getInstance().setUpdateInfo(null);
                resetSyncState();
                break;
            default:
        }
    }

    private boolean reconnectEnabled = true;
    /**
     * Starts at 1, which isNormalWorkMode treats as not normal, until the board reports its mode.
     */
    private int workMode = 1;

    private void resetSyncState() {
        workMode = 1;
        resetAlertTimes();
        resetSyncCounters();
        clearSyncListener();
    }

    private void resetAlertTimes() {
        lowPowerAlertTime = 0;
        storageLowAlertTime = 0;
        storageFullAlertTime = 0;
    }

    /**
     * Both check the library's connection state against the BluetoothProfile constants.
     */
    public boolean isConnected() {
        return drawingManager.getRyConnectionState() == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return drawingManager.getRyConnectionState() == BluetoothProfile.STATE_CONNECTING;
    }

    public boolean isNormalWorkMode() {
        return workMode == 0;
    }

    public boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void resetSyncCounters() {
        totalPages = 0;
        pendingPages = 0;
        totalSize = 0;
        transferredBytes = 0;
    }

    /**
     * Auto reconnect is switched back on even when no device is connected; the address is saved
     * only when one is.
     */
    public void rememberConnectedDevice() {
        setReconnectEnabled(true);

        BleDevice curConnectedDevice = getConnectedDevice();
        if (curConnectedDevice != null) {
            saveBoundDevice(curConnectedDevice.getAddress());
        }
    }

    /**
     * Returns true only when a scan was running and has now been stopped.
     */
    public boolean stopScanIfRunning() {
        if (getDrawingManager().isLeScanning()) {
            getDrawingManager().stopLeScan();
            return true;
        }
        return false;
    }

    /**
     * Acts only while the progress dialog is showing. Otherwise the counters stay as they are and
     * no callback fires.
     */
    public void cancelSync() {
        if (isProgressDialogShowing()) {
            dismissProgressDialog();
            resetSyncCounters();

            SyncCallback callback = syncCallback;
            if (callback != null) {
                callback.onDialogDismissed();
            }
        }
    }

    /**
     * Returns null when nothing was ever saved, and an empty string after clearBoundDevice or
     * after a failed UID bind or check.
     */
    public String getBoundDeviceAddress() {
        return SettingsManager.getDefaultPrefs().getString("b_d", null);
    }

    public BleDevice getConnectedDevice() {
        return getDrawingManager().getConnectedBleDevice();
    }

    public RyDrawingManager getDrawingManager() {
        return drawingManager;
    }

    public boolean isReconnectEnabled() {
        return reconnectEnabled;
    }

    public void clearSyncListener() {
        syncListener = null;
    }

    /**
     * Dropping the listener also stops a running page chain at its next response.
     */
    public void destroy() {
        if (drawingManager != null) {
            drawingManager.destroy();
        }
        syncListener = null;
    }

    // Returns the BleDevice wrapper for the given Bluetooth device.

    public BleDevice getBleDevice2(BluetoothDevice device) {
        return getDrawingManager().getBleDevice(device);
    }

    public void setReconnectEnabled(boolean reconnectEnabled) {
        this.reconnectEnabled = reconnectEnabled;
    }

    private void setDeviceConnMode(BleDevice device, int connMode) {
        if (device != null) {
            device.setConnMode(connMode);
        }
    }

    /**
     * Every connected toast is preceded by an analytics event.
     */
    public static void showConnectedToast(Context context) {
        AnalyticsTracker.requireInstance().trackEvent("App_connect_rowrite_successful");

        ToastUtils.makeToast(context, R.string.write_board_state_did_connect, Toast.LENGTH_SHORT).show();
    }

    /**
     * The synchronized block is entered only while instance is null, and the second check inside
     * it ensures only the first caller constructs the manager.
     */
    public static BleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The application context is taken from AppHolder, as the constructor does.
     */
    public static BleManager getInstance() {
        return getInstance(AppHolder.getAppContext());
    }

    /**
     * Security-capable boards get no toast on connect, so the connected toast is shown once the
     * board has verified this user.
     */
    public static void onDeviceVerified(Context context) {
        showConnectedToast(context);
    }

    public BleDevice getCurrentDevice() {
        return getConnectedDevice();
    }

    public BleDevice getBleDevice() {
        return getConnectedDevice();
    }

    public BleDevice findDevice(BluetoothDevice device) {
        return getBleDevice2(device);
    }

    public String getBondedAddress() {
        return getBoundDeviceAddress();
    }

    public void clearBinding() {
        clearBoundDevice();
    }

    /**
     * A connection that has come up is remembered as the bound device and reconnects again.
     */
    public void markConnected() {
        rememberConnectedDevice();
    }

    /**
     * Called when the board is not (or no longer) connected: work mode, counters and the sync
     * listener go back to their initial values.
     */
    public void resetConnection() {
        resetSyncState();
    }

    /**
     * After a password check the alerts start over, as after a new connection.
     */
    public void resetAlerts() {
        resetAlertTimes();
    }

    public void setAutoReconnect(boolean autoReconnect) {
        setReconnectEnabled(autoReconnect);
    }

    public boolean isScanning() {
        return getDrawingManager().isLeScanning();
    }

    public boolean stopScan() {
        return stopScanIfRunning();
    }

    /**
     * True from startSync until the last page has been handled (the page count is reset then).
     */
    public boolean isSyncing() {
        return totalPages > 0;
    }

    public boolean isBusy() {
        return isSyncing() || isConnecting();
    }

    /**
     * connect and connectDevice both delegate to connectDevice2.
     */
    public void connect(BluetoothDevice device) {
        connectDevice2(device);
    }

    public void connectDevice(BluetoothDevice device) {
        connectDevice2(device);
    }

    /**
     * @param totalSize  bytes stored on the board
     * @param totalPages pages stored on the board
     */
    public void syncPages(int totalSize, int totalPages) {
        syncPagesWithDialog(totalSize, totalPages);
    }

    public void release() {
        destroy();
    }

    /**
     * The device must be non-null, because its name is read for the log before connecting.
     */
    public void connectDevice2(BluetoothDevice device) {
        Logger.logInfo(LOG_TAG, "connectDeviceByName: devName = " + device.getName());
        getDrawingManager().connectDevice(device);
    }

    // Try to connect device by device name.

    public void connectDeviceByName2(String devName, int timeout) {
        Logger.logInfo(LOG_TAG, "connectDeviceByName: devName = " + devName);
        getDrawingManager().connectDeviceByName(devName, timeout);
    }

    /**
     * Set listener to get drawing status for drawing
     */

    public void setDrawingDataListener(IDrawingDataListener drawingDataListener) {
        drawingManager.setDrawingDataListener(drawingDataListener);
    }

    /**
     * Does nothing when not connected. On security-capable boards wasConnected takes the value of
     * userDisconn, so the disconnect toast shows only for a user disconnect; on other boards it
     * keeps its value.
     */
    public void disconnect(boolean userDisconn) {
        if (isConnected()) {
            if (getDrawingManager().doesSupportSecurityConnection()) {
                wasConnected = userDisconn;
            }
            Logger.logInfo(LOG_TAG, "disconnectDevice: by user");
            getDrawingManager().disconnectDevice();
        }
    }

    /**
     * The address is written asynchronously with apply. The has_bind_device flag is set on the
     * first save, even for an empty address, and is never cleared here.
     */
    private void saveBoundDevice(String address) {
        SettingsManager.getDefaultPrefs().edit().putString("b_d", address).apply();
        if (!SettingsManager.getDefault().getBoolean("has_bind_device", false)) {
            SettingsManager.getDefault().putBoolean2("has_bind_device", true);
        }
    }

    /**
     * Helps to clear the saved address of last connected device.
     */

    public void clearBoundDevice() {
        saveBoundDevice("");
    }

    /**
     * Start sync data from writing board.
     */

    public boolean startSync(int totalPages, int totalSize, SyncListener listener) {
        // Returns false and requests nothing when the page count is zero or negative or the
        // listener is null. Example: with 3 pages, page 0 is requested here, the responses request
        // pages 1 and 2, and the response for page 2 ends the sync.
        if (totalPages > 0 && listener != null) {
            this.syncListener = listener;
            this.totalPages = totalPages;
            this.totalSize = totalSize;

            // onSyncStarted is called before the first request; the dialog listener uses it to
            // open the progress dialog.
            listener.onSyncStarted();

            drawingManager.syncPageData(0, progressListener);
            return true;
        }

        return false;
    }

    /**
     * Non-null only while a sync chain is active. Each page response reads it, and clearing it
     * stops the chain.
     */
    SyncListener syncListener;

    public void setSyncListener(SyncListener syncListener) {
        this.syncListener = syncListener;
    }

    public void setSyncCallback(SyncCallback callback) {
        this.syncCallback = callback;
    }

    /**
     * onPageSynced fires for every page response, onPageError for a failed page that is not the
     * last, onSyncComplete once after the last page, and onProgress with running byte totals.
     */
    public interface SyncListener {

        void onPageSynced(int currentIndex, int totalCount);

        void onSyncComplete();

        void onSyncStarted();

        void onPageError(int index, int totalCount, int totalSize);

        void onProgress(long receivedSize, long totalSize);
    }

    /**
     * Any visible dialog is dismissed first. When there is no current activity, or it is
     * finishing, no dialog is made and the sync runs without one.
     */
    void showSyncProgressDialog(int pageCount) {
        if (isProgressDialogShowing()) {
            dismissProgressDialog();
        }

        final Activity activity = AppHolder.getApp().getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        progressDialog = new ProgressDialog2(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(AppHolder.getAppContext().getResources().getString(R.string.write_board_state_sync_alert_syncing) + "(0/" + pageCount + ")");
        progressDialog.show();
    }

    /**
     * Inside these callbacks, totalPages and totalSize are this method's parameters, not the
     * fields, and the dialog is opened from onSyncStarted before page 0 is requested.
     */
    public void syncPagesWithDialog(final int totalSize, final int totalPages) {
        startSync(totalPages, totalSize, new BleManager.SyncListener() {

            @Override
            public void onPageSynced(int currentIndex, int totalCount) {
                // Shows a 1-based count: index 0 of 5 pages reads (1/5).
                if (progressDialog != null && totalCount > 0) {
                    String message = AppHolder.getAppContext().getResources().getString(R.string.write_board_state_sync_alert_syncing)
                            + "(" + (currentIndex + 1) + "/" + totalCount + ")";
                    progressDialog.setMessage(message);
                }
            }

            @Override
            public void onSyncComplete() {
                // The success callback, the dismissal and the toast run only when a dialog exists;
                // they are posted 300 ms later on the main handler, after the (n/n) message is
                // set.
                if (progressDialog != null) {
                    String message = AppHolder.getAppContext().getResources().getString(R.string.write_board_state_sync_alert_syncing)
                            + "(" + totalPages + "/" + totalPages + ")";
                    progressDialog.setMessage(message);

                    BaseApplication.mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (syncCallback != null) {
                                syncCallback.onSyncSucceeded();
                            }

                            if (isProgressDialogShowing()) {
                                dismissProgressDialog();
                            }

                            ToastUtils.makeToast(AppHolder.getAppContext(), R.string.write_board_state_sync_default_notebook, Toast.LENGTH_LONG).show();
                        }
                    }, 300);
                }
            }

            @Override
            public void onSyncStarted() {
                showSyncProgressDialog(totalPages);
                if (syncCallback != null) {
                    syncCallback.onSyncStarted();
                }
            }

            @Override
            public void onPageError(int index, int totalCount, int totalSize) {
                // In debug builds a dialog also reports the 0-based index, while the toast below
                // shows index + 1.
                if (AppConfig.isDebugMode()) {
                    new NormalDialogBuilder(AppHolder.getAppContext())
                            .setTitle("警告")
                            .setMessage("第" + index + "页数据出错！！！")
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    dlg.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    dlg.dismiss();
                                }
                            })
                            .create()
                            .show();
                }

                // The dialog closes and onSyncFailed fires on a failed page, yet the page chain
                // itself continues with the next page.
                if (isProgressDialogShowing()) {
                    dismissProgressDialog();
                }

                if (syncCallback != null) {
                    syncCallback.onSyncFailed();
                }

                ToastUtils.makeToast(AppHolder.getAppContext(), String.format(AppHolder.getAppContext().getResources().getString(R.string.write_board_state_sync_error_android), String.valueOf(index + 1)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(long receivedSize, long totalSize) {
                // Both sizes are cast to int for the dialog, and the update is skipped when the
                // total is 0.
                if (AppConfig.isDebugMode()) {
                    Log.d(LOG_TAG, "onProgressChange: receivedSize : " + receivedSize + ", pageTotalSize : " + totalSize);
                }
                if (totalSize != 0 && progressDialog != null) {
                    progressDialog.updateProgress((int) receivedSize, (int) totalSize);
                }
            }
        });
    }
}
